/*
 * Ten text fields that never hold null through the setters: all start as "" and every setter turns
 * null into "", so callers can join or compare them without null checks.
 */
package app.core.model;

/**
 * A postal address of a customer or a store, as used for shipping an order.
 */
public class Address {
    private String address1 = "";
    private String address2 = "";
    private String city = "";
    private String state = "";
    private String country = "";
    private String zipcode = "";
    private String phone = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";

    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = nz(address1); }
    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = nz(address2); }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = nz(city); }
    public String getState() { return state; }
    public void setState(String state) { this.state = nz(state); }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = nz(country); }
    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = nz(zipcode); }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = nz(phone); }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = nz(email); }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = nz(firstName); }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = nz(lastName); }

    /** First and last name, joined by a space. */
    public String getName() {
        // trim removes the spare space when a part is empty: first "A" with last "B" gives "A B",
        // first "A" with last "" gives "A", and both empty gives "".
        return (firstName + " " + lastName).trim();
    }

    /**
     * Shared by every setter to map null to "".
     */
    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
