package gr.quaribex.app.utaxi;

public class MathUtils {

    /**
     *  Rounds a value to two decimal places
    */
    public static double roundToCents(final double value){
        // The cast to double comes before dividing, because a long divided by 100 would drop the
        // cents. For example, 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35.
        return ((double)Math.round(value * 100) / 100);
    }
}
