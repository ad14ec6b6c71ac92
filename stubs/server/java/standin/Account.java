package standin;

/**
 * One subscriber of the stand-in operator: number (SIP user), password and prepaid balance.
 */
final class Account {
    final String user;
    final String password;
    private double balance;

    Account(String user, String password, double balance) {
        this.user = user;
        this.password = password;
        this.balance = balance;
    }

    synchronized double getBalance() {
        return balance;
    }

    synchronized void credit(double amount) {
        balance += amount;
    }

    /** "Balance: 12.50", the form the app's balance thread reads. */
    synchronized String balanceText() {
        return String.format(java.util.Locale.US, "Balance: %.2f", balance);
    }
}
