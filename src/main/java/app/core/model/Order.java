/*
 * One mutable order record, reached for checkout through AppConfig.getCurrentOrder, with fields
 * both for the order being built and for a placed one. The setters for items and total turn null
 * into an empty list and 0. The private delivery request is created on first read. Through these
 * methods those three values are therefore never null, though the public fields can still be set
 * to null directly.
 */
package app.core.model;

import com.qualaro.robin.kotlin.data.model.request.CustomDeliveryData;
import com.qualaro.robin.kotlin.data.model.request.privatedelivery.PrivateDeliveryRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An order: the cart lines being checked out, or a placed order in the customer's history.
 */
public class Order {
    public String orderId = "";
    public List<Product> orderedItems = new ArrayList<>();
    public Float totalPrice = 0f;
    public String note = "";
    /**
     * Starts null, unlike Product's attributes, so readers must check for null.
     */
    public JSONObject customAttributes;
    public Boolean skipShippingAddress = false;
    public boolean storePickup;
    public String shopifyWebCheckoutURL = "";
    public String shopifyCheckoutURL = "";

    // A placed order, as the order history lists it
    public String orderNumber = "";
    public String orderDate = "";
    public String orderStatus = "";
    public String orderStatusTranslateKey = "";

    private Address shippingAddress;
    private CustomDeliveryData customDeliveryCheckoutData;
    private PrivateDeliveryRequest privateDeliveryCheckoutRequest;

    public void setOrderedItems(List<Product> orderedItems) {
        this.orderedItems = orderedItems == null ? new ArrayList<>() : orderedItems;
    }

    public void setTotalPrice(Float totalPrice) {
        this.totalPrice = totalPrice == null ? 0f : totalPrice;
    }

    /** Gives the order a fresh unique id. */
    public void generateRandomOrderID() {
        // A random UUID string; each call replaces the id with a new one.
        orderId = UUID.randomUUID().toString();
    }

    public Address getShippingAddress() { return shippingAddress; }
    public void setShippingAddress(Address shippingAddress) { this.shippingAddress = shippingAddress; }

    public CustomDeliveryData getCustomDeliveryCheckoutData() { return customDeliveryCheckoutData; }
    public void setCustomDeliveryCheckoutData(CustomDeliveryData data) { this.customDeliveryCheckoutData = data; }

    /** Never null: an order without a private delivery choice gets an empty request. */
    public PrivateDeliveryRequest getPrivateDeliveryCheckoutRequest() {
        // Because creation is lazy, even a null passed to the setter is replaced by a new empty
        // request on the next read.
        if (privateDeliveryCheckoutRequest == null) {
            privateDeliveryCheckoutRequest = new PrivateDeliveryRequest();
        }
        return privateDeliveryCheckoutRequest;
    }

    public void setPrivateDeliveryCheckoutRequest(PrivateDeliveryRequest request) {
        this.privateDeliveryCheckoutRequest = request;
    }
}
