/*
 * Holds a geolocation result as a ServerResponse subtype: a country with its English name and utc
 * value, and a city with its English name. The constructor writes straight into the inner objects'
 * private fields, which the enclosing class is allowed to access.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.dalvivia.appkiosk.model.network.pojo.responses.ServerResponse;

public class SypexgeoPojo extends ServerResponse {

    /**
     * Country and City are inner classes rather than static ones, so each instance is bound to an
     * enclosing SypexgeoPojo.
     */
    public class Country {
        private String name_en;
        private int utc;

        public String getNameen() {
            return name_en;
        }

        public int getUtc() {
            return utc;
        }
    }

    public class City {
        private String name_en;

        public String getNameen() {
            return name_en;
        }

    }

    public Country country = new Country();
    public City city = new City();

    public SypexgeoPojo(String countryName,int countryUtc,String cityName){
        country.name_en = countryName;
        country.utc = countryUtc;
        city.name_en = cityName;
    }
}
