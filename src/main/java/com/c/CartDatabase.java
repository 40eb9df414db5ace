/*
 * Keeps a shopping cart in a local SQLite table and prepares a checkout from it, all through
 * static state. A caller first fills the single CartItem buffer with loadCouponFromMap or
 * addItemFromMap. insertCurrentItem then writes that buffer as one tbl_cart row for the current
 * business. prepareCheckout later reads the open rows (cart_order_id 0) back through getCartTotal
 * and getCartItems and fills the CartSummary buffer that the checkout screen reads. The
 * DatabaseHelper and Context are static and are set by the constructor or by prepareCheckout, so
 * one of these must run before any method uses the database or the URL preference.
 */
package com.c;

import android.content.Context;
import android.database.Cursor;

import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. Creating an instance only sets db and context for all later static
 * calls.
 */
public class CartDatabase {
    /**
     * Used only to read the paptapUrl preference when image URLs are built. It stays null until
     * the constructor or prepareCheckout runs.
     */
    static Context context;
    /**
     * Shared by every query and insert in the class. Only the constructor and prepareCheckout
     * assign it.
     */
    private static DatabaseHelper db;

    /**
     * A process-wide checkout buffer. Every field is static, so only one summary exists at a time
     * and each prepareCheckout overwrites the previous one. Values are strings, and an empty
     * string means not set.
     */
    public static class CartSummary {
        private static String id="";
        private static String email="";
        private static String phone="";
        private static String address="";
        private static String city="";
        private static String payType="";
        private static String currency="";
        private static String payable = "";
        private static String total = "";
        private static String coupon= "";

        private static String shipping = "";
        private static String vat = "";

        /**
         * Stays null until prepareCheckout stores the list built by getCartItems. An empty cart
         * then gives an empty list, not null.
         */
        private static ArrayList<HashMap<String, String>> mItemsArray=null;
        private static String discount = "";
        private static String service = "";
        private static String deliveryFee ="";
        private static String note = "";

        private static String zip = "";
        private static String country = "";
        private static String street="";
        private static String state ="";
        private static String name = "";
        private static String fname = "";
        private static String ownerName="";

        public static String getOwnerName(){return ownerName;}
        public static void setOwnerName(String ownerName1){ownerName = ownerName1;}

        /**
         * Keeps the caller's list reference itself, so later changes to that list show through
         * getItems.
         */
        public static void setItems(ArrayList<HashMap<String, String>> items) {
            mItemsArray=items;
        }

        public static   String getFirstName() {
            return fname;
        }
        public static   void setFirstName(String fname1) {
            fname =fname1;
        }
        public static   String getName() {
            return name;
        }
        public static   void setName(String name1) {
            name =name1;
        }
        public static  String getStreet() {
            return street;
        }
        public static void setStreet(String street1) {
            street =street1;
        }
        public static  String getState() {
            return state;
        }
        public static void setState(String state1) {
            state =state1;
        }
        public static  String getCountry() {
            return country;
        }
        public static void setCountry(String country1) {
            country =country1;
        }
        public static  String getZip() {
            return zip;
        }
        public static void setZip(String zip1) {
            zip =zip1;
        }
        public static  String getNote() {
            return note;
        }
        public static void setNote(String note1) {
            note =note1;
        }
        /**
         * Reads and writes the deliveryFee slot, which getPhone below also returns.
         */
        public static  String getDeliveryMethod() {
            return deliveryFee;
        }
        public static void setDeliveryMethod(String method) {
            deliveryFee =method;
        }
        public static  String getDiscount() {
            return discount;
        }
        public static void setDiscount(String discount1) {
            discount =discount1;
        }
        public static  String getServiceFee() {
            return service;
        }
        public static void setServiceFee(String serviceFee) {
            service =serviceFee;
        }

        /**
         * After prepareCheckout this slot holds the cart subtotal string, the same value
         * getSubTotal returns.
         */
        public static  String getPaymentType() {
            return payType;
        }

        public static void setCartId(String cartId) {
            id =cartId;
        }
        /**
         * After prepareCheckout this slot holds the theme currency, which getCurrencyCode also
         * returns.
         */
        public static  String getTotal() {
            return total;
        }

        public static void setEmail(String email1) {
            email =email1;
        }

        /**
         * After prepareCheckout this slot holds the theme VAT rate string.
         */
        public static  String getCurrency() {
            return currency;
        }
        public static void setPhone(String phone1) {
            phone =phone1;
        }
        /**
         * prepareCheckout sets this to the subtotal plus VAT with two decimals. getAmount reads
         * the same slot.
         */
        public static  String getPayable() {
            return payable;
        }
        public static void setAddress(String address1) {
            address =address1;
        }

        /**
         * prepareCheckout sets this slot to "CreditCard", and both getPaymentMethod and
         * getPaymentMethodType return it.
         */
        public static  String getCouponCode() {
            return coupon;
        }
        public static void setCity(String city1) {
            city =city1;
        }

        public static  String getShippingFee() {
            return shipping;
        }
        public static void setPaymentType(String paymentType) {
            payType =paymentType;
        }

        public static  String getTax() {
            return vat;
        }
        public static void setTotal(String total1) {
            total =total1;
        }

        public static  ArrayList<HashMap<String, String>> getItems() {
            return mItemsArray;
        }

        public static void setCurrency(String currency1) {
            currency =currency1;
        }

        public static void setPayable(String payable1) {
            payable =payable1;
        }

        public static void setCouponCode(String coupon1) {
            coupon =coupon1;
        }

        public static void setShippingFee(String shipping1) {
            shipping =shipping1;
        }

        public static void setTax(String tax) {
            vat =tax;
        }

        // Readable names over the slots prepareCheckout and the checkout screen fill.
        public static String getSubTotal() { return payType; }
        /**
         * Writes the same payType slot that prepareCheckout fills from getCartTotal. Calling it
         * after prepareCheckout replaces that subtotal, and getPaymentType changes with it.
         */
        public static void setSubTotal(String subTotal) { payType = subTotal; }
        public static String getAmount() { return payable; }
        public static String getPaymentMethod() { return coupon; }
        public static String getPaymentMethodType() { return coupon; }
        public static String getCardLastDigits() { return shipping; }
        /**
         * Each getter here only returns its slot. prepareCheckout clears these slots to empty
         * strings, so they stay empty until the matching setter runs, for example
         * setDeliveryMethod for getPhone or setServiceFee for getEmail.
         */
        public static String getPhone() { return deliveryFee; }
        public static String getEmail() { return service; }
        public static String getShipName() { return note; }
        public static String getShipCountry() { return fname; }
        public static String getShipState() { return name; }
        public static String getShipCity() { return state; }
        public static String getShipLine1() { return zip; }
        public static String getShipLine2() { return country; }
        public static String getShipZip() { return street; }
        public static String getShipPhone() { return ownerName; }
        public static String getCustomerName() { return discount; }
        public static String getCurrencyCode() { return total; }

    }

        /**
         * A single static current-item buffer, not one object per item. A loader fills the fields,
         * then insertCurrentItem copies them into a row. Fields persist between items, so each
         * loader sets every field it uses, even to empty, so that values from the previous item do
         * not reach the next row.
         */
        public static class CartItem {

            private static String mPicture="";
            private static String mName="";
            private static String mDescription="";
            private static String mSku="";

            private static String mVariantId="";
            private static String mPrice="";
            private static String mQuantity="";
            private static String mCurrency="";
            private static String mItemId="";

            private static String mItemType="";
            private static String mRedeemCode="";
            private static String mProductId="";
            private static String mVariantText="";
            private static String mVariantFullText="";
            private static String mCouponType="";

            private static String mFullDescription="";
            private static String mCouponClaimed="";
            private static String mTimeLeft="";
            private static String mHours="";
            private static String mDisclaimer="";
            private static String mTerms="";
            private static String mEnd="";

            /**
             * Written as cart_to_ship. loadCouponFromMap sets it to "0", and addItemFromMap copies
             * it from md_bool2.
             */
            private static String mToShip = "";

            public static    String getName() {
                return mName;
            }

            public static    void setPicture(String picture) {
                CartItem.mPicture =picture;
            }

            public static   String getDescription() {
                return mDescription;
            }

            public static  void setName(String name1) {
                CartItem.mName =name1;
            }

            public static    String getSku() {
                return mSku;
            }

            public static    void setDescription(String description) {
                CartItem.mDescription =description;
            }

            public static   String getPrice() {
                return mPrice;
            }

            public static  void setSku(String sku) {
                CartItem.mSku =sku;
            }

            public static  String getQuantity() {
                return mQuantity;
            }

            public static    void setVariantId(String variantId) {
                CartItem.mVariantId =variantId;
            }

            public static    String getItemType() {
                return mItemType;
            }

            public static    void setPrice(String price) {
                CartItem.mPrice =price;
            }

            public static    String getProductId() {
                return mProductId;
            }

            public static    void setQuantity(String quantity) {
                CartItem.mQuantity =quantity;
            }

            public static    String getVariantText() {
                return mVariantText;
            }

            public static    void setCurrency(String currency) {
                CartItem.mCurrency =currency;
            }

            public static    String getVariantFullText() {
                return mVariantFullText;
            }

            public static    void setItemId(String itemId) {
                CartItem.mItemId =itemId;
            }

            public static String getCouponType() {
                return mCouponType;
            }

            /**
             * Null becomes an empty string, so getItemType never returns null and a missing
             * item_type is stored as empty text.
             */
            public static void setItemType(String itemType) {
                if(itemType == null){
                    CartItem.mItemType ="";
                }else {
                    CartItem.mItemType =itemType;
                }

            }

            public static String getTerms() {
                return mTerms;
            }

            public static void setToShip(String toShip) {
                mToShip = toShip;
            }

            public static String getCouponClaimed() {
                return mCouponClaimed;
            }

            public static void setRedeemCode(String redeemCode) {CartItem.mRedeemCode = redeemCode;}

            public static  String getTimeLeft() {return mTimeLeft;}

            public static void setProductId(String productId) {CartItem.mProductId=productId;}

            public static  String getHours() { return mHours;}

            public static void setVariantText(String variantText) {CartItem.mVariantText=variantText;}

            public static  String getDisclaimer() { return mDisclaimer;}

            public static  void setVariantFullText(String variantFullText) {CartItem.mVariantFullText=variantFullText;}

            public static  String getFullDescription() { return mFullDescription;}

            public static  void setCouponType(String couponType) {
                CartItem.mCouponType=couponType;
            }

            public static  String getEndDate() { return mEnd;}

            public static  void setTerms(String terms) {
                CartItem.mTerms =terms;
            }

            public static  void setCouponClaimed(String claimed) {
                CartItem.mCouponClaimed =claimed;
            }

            public static   void setTimeLeft(String time) {
                CartItem.mTimeLeft =time;
            }

            public static  void setHours(String hours) {
                CartItem.mHours =hours;
            }

            public static  void setDisclaimer(String disclaimer) {
                CartItem.mDisclaimer =disclaimer;
            }

            public static  void setFullDescription(String fullDescription) {
                CartItem.mFullDescription =fullDescription;
            }

            public static void setEndDate(String endDate) {
                CartItem.mEnd =endDate;
            }
        }
          /**
           * Replaces the shared db and context for the whole class, so the latest construction is
           * the one every static call uses.
           */
          public CartDatabase(Context con) {
             db = new DatabaseHelper(con);
             context =con;
          }

    /**
     * Writes the CartItem buffer as one tbl_cart row, building the statement with String.format.
     * Every text value goes through AppUtils.escapeSql and sits inside quotes, while the business
     * id is placed unquoted as the first value. Three columns do not come from the buffer:
     * currency comes from the theme setting, cart_variant_id is always empty and cart_discount is
     * always "0". db must already be set.
     */
    public static void insertCurrentItem() {

        String sql = String.format("INSERT INTO " +
                        "tbl_cart " +
                        "(cart_biz_id," +
                        "cart_product_id," +
                        "cart_sku," +
                        "cart_description," +

                        "cart_price," +
                        "cart_currency," +
                        "cart_quantity," +
                        "cart_variant_text," +

                        "cart_variant_full_text," +
                        "cart_variant_id," +
                        "cart_picture," +
                        "cart_item_type," +

                        "cart_product_name," +
                        "cart_discount," +
                        "cart_item_id," +
                        "cart_to_ship," +

                        "cart_cuponClaimed," +
                        "cart_cuponType," +
                        "cart_timeLeft," +
                        "cart_hours," +

                        "cart_disclaimer," +
                        "cart_full_description," +
                        "cart_terms," +
                        "cart_enddate" +
                        ") values (%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                AppConfig.ThemeSettings.getBizId(),
                AppUtils.escapeSql(CartItem.getProductId()),
                AppUtils.escapeSql(CartItem.getSku()),
                AppUtils.escapeSql(CartItem.getDescription()),
                AppUtils.escapeSql(CartItem.getPrice()),
                AppUtils.escapeSql(AppConfig.ThemeSettings.getCurrency()), // currency
                AppUtils.escapeSql(CartItem.getQuantity()),
                AppUtils.escapeSql(CartItem.getVariantText()),
                AppUtils.escapeSql(CartItem.getVariantFullText()),
                "",
                AppUtils.escapeSql(CartItem.mPicture),
                AppUtils.escapeSql(CartItem.getItemType()),
                AppUtils.escapeSql(CartItem.getName()),
                "0",
                AppUtils.escapeSql(CartItem.mItemId), // item id (a coupon's item_id)
                AppUtils.escapeSql(CartItem.mToShip),
                AppUtils.escapeSql(CartItem.getCouponClaimed()),
                AppUtils.escapeSql(CartItem.getCouponType()),
                AppUtils.escapeSql(CartItem.getTimeLeft()),
                AppUtils.escapeSql(CartItem.getHours()),
                AppUtils.escapeSql(CartItem.getDisclaimer()),
                AppUtils.escapeSql(CartItem.getFullDescription()),
                AppUtils.escapeSql(CartItem.getTerms()),
                AppUtils.escapeSql(CartItem.getEndDate())

        );

        // A row counts toward getCartTotal and getCartItems only when its cart_order_id is 0 and
        // its cart_biz_id matches the current business id.
        db.executeSql(sql);

    }

    /**
     * Rebuilds CartSummary from the open cart rows. It clears every contact and address slot, puts
     * the subtotal, VAT rate and currency into the payType, currency and total slots, computes the
     * payable amount and attaches a fresh item list. This is the only path that creates db when
     * the constructor never ran.
     */
    public static void prepareCheckout (Context ctx){
        // A helper is created only when none exists. An earlier db and context are kept even if
        // ctx is a different Context.
        if(null == db){
            db = new DatabaseHelper(ctx);
            context=ctx;
        }

        CartSummary.setCartId("");
        CartSummary.setEmail("");
        CartSummary.setPhone("");
        CartSummary.setAddress("");
        CartSummary.setCity("");
        // getCartTotal runs its query here and twice more below. Each call returns the same "%.2f"
        // string as long as the table does not change in between.
        CartSummary.setPaymentType(getCartTotal());
        CartSummary.setCurrency(AppConfig.ThemeSettings.getVatRate());
        CartSummary.setTotal(AppConfig.ThemeSettings.getCurrency());

        // Only the exact string "0" takes this branch. Any other text, such as "0.0", goes through
        // the formula, which gives the same amount for a zero rate. A rate or total that is not
        // numeric makes Float.parseFloat throw NumberFormatException.
        if(AppConfig.ThemeSettings.getVatRate().equals("0")) { //else pre-calculate vat
            // Locale.ENGLISH keeps a dot as the decimal separator, so the string parses back with
            // Float.parseFloat in any device locale.
            CartSummary.setPayable(String.format(Locale.ENGLISH,"%.2f", Float.parseFloat(CartDatabase.getCartTotal())));
        }else{
            // payable = subtotal + subtotal / 100 * rate. For a subtotal of 100.00 and a rate of
            // 17 this is 100 + 1 * 17 = 117, which is stored as "117.00".
            Float calculated_total =  Float.parseFloat(CartDatabase.getCartTotal()) + (Float.parseFloat(CartDatabase.getCartTotal())/100)* Float.parseFloat(AppConfig.ThemeSettings.getVatRate());
            CartSummary.setPayable(String.format(Locale.ENGLISH,"%.2f", calculated_total));
        }
        CartSummary.setTax("");
        CartSummary.setDiscount("");

        CartSummary.setServiceFee("");
        CartSummary.setDeliveryMethod("");
        CartSummary.setNote("");

        CartSummary.setZip("");
        CartSummary.setCountry("");
        CartSummary.setStreet("");
        CartSummary.setName("");

        CartSummary.setState("");
        CartSummary.setFirstName("");
        CartSummary.setOwnerName("");

        // This is the value that getPaymentMethod and getPaymentMethodType return.
        CartSummary.setCouponCode("CreditCard");

        // The items are read last, from the same open rows that produced the totals.
        CartSummary.setItems(getCartItems());

    }

    /**
     * Fills CartItem from a coupon's key/value map before insertCurrentItem runs. A missing key
     * gives null from the map and is stored as null, except item_type, which setItemType turns
     * into an empty string. Quantity is always "1", to-ship is always "0" and all variant fields
     * are cleared.
     */
    public static void loadCouponFromMap (HashMap<String, String> details) {
        CartItem.setCouponType(details.get("cuponType"));
        CartItem.setName(details.get("cuponHeader"));
        CartItem.setDescription(details.get("shortDescription"));
        CartItem.setPrice(details.get("price"));
        CartItem.setTerms(details.get("terms"));

        // Builds <paptapUrl>/bizImages/<cuponImage> from the stored preference. This reads
        // context, so the constructor or prepareCheckout must have run first. resolveImageUrl
        // receives both the full URL and the raw value, and its result becomes the picture.
        String full_image_url =
                String.format("%s/bizImages/%s",
                        AppUtils.getStringPreference("paptapUrl", context), details.get("cuponImage"));
        String image = AppUtils.resolveImageUrl(full_image_url, details.get("cuponImage"));

        CartItem.setPicture(image);
        CartItem.setProductId(details.get("recordID"));

        // insertCurrentItem writes this to cart_item_id. Product rows use "0" instead.
        CartItem.setItemId(details.get("item_id"));
        CartItem.setItemType(details.get("item_type"));
        CartItem.setRedeemCode(details.get("redeem_code"));
        CartItem.setCouponClaimed(details.get("cuponClaimed"));
        CartItem.setTimeLeft(details.get("timeLeft"));
        CartItem.setHours(details.get("hours"));
        CartItem.setDisclaimer(details.get("disclaimer"));
        CartItem.setFullDescription(details.get("full_description"));
        CartItem.setEndDate(details.get("enddate"));

        CartItem.setQuantity("1");
        CartItem.setCurrency(AppConfig.ThemeSettings.getCurrency());
        CartItem.setSku("");
        CartItem.setVariantId("");
        CartItem.setVariantText("");
        CartItem.setVariantFullText("");
        CartItem.setToShip("0");
    }

    /**
     * Fills CartItem from a product map, an optional chosen variant and a price the caller has
     * already worked out, ready for insertCurrentItem. The price is stored as its Float text, so
     * 9.5f becomes "9.5". Coupon-only fields are cleared and item_id is "0". md_head, md_row_id,
     * item_type, item_sku and md_bool2 are read with toString, so each must be present.
     */
    public static void addItemFromMap (HashMap<String, Object> details, JSONObject var_values, Float price) {

        // String.valueOf on a missing md_icon gives the text "null" rather than a null reference.
        String image = String.valueOf(details.get("md_icon"));

        // Falls back to the noimage picture under the paptapUrl preference. Like
        // loadCouponFromMap, this needs context to be set.
        if(AppUtils.isEmptyOrNull(image)){
            image =
                    String.format("%s/images/fresh-layout/noimage.png",
                             AppUtils.getStringPreference("paptapUrl", context));
        }

        try {

            CartItem.setCouponType("");

            CartItem.setName(details.get("md_head").toString());
            CartItem.setDescription("");
            CartItem.setPrice(String.valueOf(price));

            CartItem.setTerms("");
            CartItem.setPicture(image);
            CartItem.setProductId(details.get("md_row_id").toString());

            CartItem.setItemId("0");
            CartItem.setItemType(details.get("item_type").toString());
            CartItem.setRedeemCode("");
            CartItem.setCouponClaimed("");
            CartItem.setTimeLeft("");
            CartItem.setHours("");
            CartItem.setDisclaimer("");
            CartItem.setFullDescription("");
            CartItem.setEndDate("");

            CartItem.setQuantity("1");
            CartItem.setCurrency(AppConfig.ThemeSettings.getCurrency());
            CartItem.setSku(details.get("item_sku").toString());
            CartItem.setVariantId("");

            // var_values must hold both "values" and "server_values". getString throws
            // JSONException if either is missing, and the catch below then skips the rest of the
            // block, including setToShip.
            if(null != var_values) {
                CartItem.setVariantText(var_values.getString("values"));
                CartItem.setVariantFullText(var_values.getString("server_values"));
            } else {
                // no variants: do not keep the previous item's values
                CartItem.setVariantText("");
                CartItem.setVariantFullText("");
            }
            CartItem.setToShip(details.get("md_bool2").toString());
        } catch (JSONException e) {
            // The exception is only printed. The method returns normally, with whatever fields
            // were set before the throw.
            e.printStackTrace();
        }

    }

    /**
     * Sums cart_price times cart_quantity over the open rows (cart_order_id 0) of the current
     * business and returns the result with two decimals. For rows (10.00, 2) and (3.50, 1) the
     * result is "23.50", and an empty cart gives "0.00". Every stored price and quantity must
     * parse as a float.
     */
    public static String getCartTotal(){
        Float total = 0.0f;
        Cursor allItems = db.rawQuery(String.format("SELECT cart_price, cart_quantity FROM tbl_cart where cart_order_id=%s and cart_biz_id=%s",0,AppConfig.ThemeSettings.getBizId()));
        // The count check keeps the do-while from reading an empty result. moveToFirst is needed
        // because a cursor starts before its first row.
        if(allItems.getCount()>0){
            allItems.moveToFirst();
            int colIndex = allItems.getColumnIndex("cart_price");
            do {
                total+= Float.parseFloat(allItems.getString(colIndex)) * Float.parseFloat(allItems.getString(allItems.getColumnIndex("cart_quantity")));
            } while (allItems.moveToNext());
        }
        // The cursor is closed on both the empty and the non-empty path before formatting.
        allItems.close();

        return String.format(Locale.ENGLISH,"%.2f", total);
    }

    /**
     * Turns each open cart row into a map keyed by the names the checkout uses (productImage,
     * recordId, header and so on), plus a generated redeemCode. Returns an empty list when no rows
     * match.
     */
    private static ArrayList<HashMap<String, String>> getCartItems () {

        ArrayList<HashMap<String, String>> items = new ArrayList<>();

        Cursor allItems = db.rawQuery(String.format("SELECT * FROM tbl_cart where cart_order_id=%s and cart_biz_id=%s",0,AppConfig.ThemeSettings.getBizId()));

        if(allItems.getCount()>0){

            allItems.moveToFirst();
            // Reassigned before every read, because each column is looked up by name.
            int colIndex =  0;

            do {

                HashMap<String, String> item = new HashMap<>();

                colIndex = allItems.getColumnIndex("cart_id");
                item.put("id",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_picture");
                item.put("productImage",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_product_id");
                item.put("recordId",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_sku");
                item.put("productSKU",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_product_name");
                item.put("header",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_description");
                item.put("productDescription",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_price");
                item.put("price",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_currency");
                item.put("currency",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_quantity");
                item.put("quantity",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_variant_text");
                item.put("variationValues",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_variant_full_text");
                item.put("variationFullValues",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_item_type");
                item.put("item_type",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_discount");
                item.put("discount",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_vat");
                item.put("vat",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_item_id");
                item.put("item_id",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_to_ship");
                item.put("toShip",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_cuponClaimed");
                item.put("cuponClaimed",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_cuponType");
                item.put("cuponType",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_timeLeft");
                item.put("timeLeft",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_hours");
                item.put("hours",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_disclaimer");
                item.put("disclaimer",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_full_description");
                item.put("full_description",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_terms");
                item.put("terms",allItems.getString(colIndex));

                colIndex = allItems.getColumnIndex("cart_enddate");
                item.put("enddate",allItems.getString(colIndex));
                // The clock is read once per row, so rows can get different suffixes. For epoch
                // seconds 9876543210 and product id 42, the code is "42" + "76543210" =
                // "4276543210". The substring needs at least 8 digits.
                Long nowSeconds = System.currentTimeMillis() / 1000;

                // redeem code: product id followed by the last 8 digits of the current epoch seconds
                item.put("redeemCode",String.format("%s%s",allItems.getString(allItems.getColumnIndex("cart_product_id")),
                         nowSeconds.toString().substring(nowSeconds.toString().length() - 8)));

                items.add(item);

            } while (allItems.moveToNext());
        }
        // Closed only after every row has been copied, because the maps hold strings and not
        // cursor references.
        allItems.close();
        return items;
    }

}
