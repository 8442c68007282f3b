package org.evsara.main.api;

import org.evsara.main.model.BarcodeModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The barcode API. Null lat and lng are left out of the query.
 */
public interface ApiInterface {
    /**
     * No leading slash, so the path is appended to the base URL's path.
     */
    @GET("api/barcode")
    Call<BarcodeModel> getBarCode(@Query("barcode") String barcode, @Query("lat") String lat, @Query("lng") String lng);
}
