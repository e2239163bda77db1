package com.lanravo.model;

/**
 * The signed-in player as the server returns it. Stored by LanravoUserPreferences as Gson JSON,
 * so the field names follow the server's snake_case keys (cashBalance <-> cash_balance).
 */
public class User {
    private String id;
    private String username;
    private String email;
    private boolean emailVerified;
    private boolean canUpdateUsername;
    private String avatarUrl;
    private double cashBalance;
    private double bonusBalance;
    private int zBalance;
    private int unreadSupportMessageCount;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean getCanUpdateUsername() {
        return canUpdateUsername;
    }

    public double getCashBalance() {
        return cashBalance;
    }

    public void setCashBalance(double cashBalance) {
        this.cashBalance = cashBalance;
    }

    /**
     * Bonus money is part of the cash balance but cannot be withdrawn.
     */
    public double getBonusBalance() {
        return bonusBalance;
    }

    /**
     * Practice currency.
     */
    public int getZBalance() {
        return zBalance;
    }

    public void setZBalance(int zBalance) {
        this.zBalance = zBalance;
    }

    public int getUnreadSupportMessageCount() {
        return unreadSupportMessageCount;
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", username, id);
    }
}
