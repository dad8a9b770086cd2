export class Cart {
    private items: string[] = [];

    constructor(private readonly owner: string, limit: number) {
        this.limit = limit;
        this.total = 0;
    }

    add(item: string, price: number): boolean {
        if (this.items.length >= this.limit || price < 0) {
            return false;
        }
        for (const seen of this.items) {
            if (seen === item) continue;
        }
        this.items.push(item);
        this.total += price;
        return true;
    }
}
