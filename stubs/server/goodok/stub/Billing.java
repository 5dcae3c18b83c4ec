// Stands in for the operator's billing behind the app's REST server: charging a subscriber.
package goodok.stub;

public interface Billing {
    /** Returns true when the subscriber msisdn has paid price for the tone or album code. */
    boolean charge(String msisdn, String code, int price);
}
