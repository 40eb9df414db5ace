/*
 * A JSONObject whose put returns the CartItem itself and turns JSONException (a null name or
 * non-finite number) into IllegalArgumentException, so puts chain without try blocks.
 */
package shop.cart.data;

import org.json.JSONException;
import org.json.JSONObject;

/** One item of a claim's item list, sent to the server as a JSON object ({name, quantity, price, item_id, redeemCode}). */
public class CartItem extends JSONObject {

    @Override
    public CartItem put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
