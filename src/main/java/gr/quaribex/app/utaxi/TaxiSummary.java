/*
 * Holds a code and an amount, exposed both as public fields and through getters.
 */
package gr.quaribex.app.utaxi;

public class TaxiSummary
{
    public String code;
    public double amount;

    public String getCode() {
        return code;
    }
    public double getAmount() {
        return amount;
    }
}
