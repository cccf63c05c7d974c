package cft.isd.sksj.api;

/**
 * Certificate attributes as the API hands them out, beyond those the view shows.
 */
public interface ICertInfo {

    String getCftCAStamp();

    String getCert();
}
