/*
 * Plain holder for a geocoded position: coordinates plus address parts from country down to street
 * number, with a full formatted address kept separately.
 */
package com.telnevex.core.dto;

public class ExLocation {

    public double lat;
    public double lng;
    public String country;
    public String countryCode;
    public String region; // 省
    public String streetNumber;
    public String postalCode;
    //地级市
    public String city;
    public String area;
    public String street;
    public String formatAddress;// 完整地址

    @Override
    public String toString() {
        return "ExLocation{" +
                "lat=" + lat +
                ", lng=" + lng +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", region='" + region + '\'' +
                ", streetNumber='" + streetNumber + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", city='" + city + '\'' +
                ", area='" + area + '\'' +
                ", street='" + street + '\'' +
                ", formatAddress='" + formatAddress + '\'' +
                '}';
    }

    /**
     * Joins country, region, city, area, street and street number in that order, trimming each,
     * skipping nulls and adding no separators; postal code, country code and formatAddress are
     * left out. For example, region " A " and city "B" with the rest null gives "AB", and all null
     * gives an empty string.
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder("");
        if (country != null)sb.append(country.trim());
        if (region != null)sb.append(region.trim());
        if (city != null)sb.append(city.trim());
        if (area != null)sb.append(area.trim());
        if (street != null)sb.append(street.trim());
        if (streetNumber != null)sb.append(streetNumber.trim());
        return sb.toString();
    }
}
