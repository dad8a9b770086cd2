/**
 * Holds a balance that deposit raises by each positive amount, less a fee of 1 above 100.
 */
class Account(val owner: String) {
    var balance = 0
    private val history = mutableListOf<Int>()

    fun deposit(amount: Int): Int {
        if (amount <= 0) return balance
        val fee = if (amount > 100) 1 else 0
        val net = amount - fee
        if (net > 1000) notify(owner, amount = net) else history.add(net)
        balance += net
        return balance
    }
}
