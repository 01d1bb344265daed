/*
 * Server endpoints; the base_url system property overrides the default host.
 */
package com.normetia.speakfree.utils;

public class URL {

    public static  final String  BASE_URL =System.getProperty("base_url", "https://203.0.113.10:2246");

    public static  final String  LESS_THAN_LOLLI_URL =BASE_URL+"/Nonlollipopdualsim.php";

    public static  final String  GREATER_THAN_LOLLI_URL =BASE_URL+"/lollipopdualsim.php";

    /**
     * REG_URL and SERVICE_URL are bare paths that must be prefixed with BASE_URL, as
     * checkServiceInfo does.
     */
    public static  final String  REG_URL =  "/newsim1.php";


    public static  final String  CONTACTS_URL =BASE_URL+ "/getCList.php";

    public static  final String  SERVICE_URL = "/api2.php";

}
