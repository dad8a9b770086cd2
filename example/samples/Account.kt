class Account(val owner: String) {
    var balance = 0
    private val history = mutableListOf<Int>()

    fun deposit(amount: Int): Int {
        if (amount <= 0) return balance
        val fee = if (amount > 100) 1 else 0
        balance += amount - fee
        history.add(amount)
        return balance
    }

    fun largest(limit: Int): Int {
        var best = 0
        for (entry in history) {
            if (entry > limit) break
            best = maxOf(best, entry)
        }
        history.forEach { log(it, label = owner) }
        return best
    }
}
