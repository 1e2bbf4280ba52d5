// Stand-in for the band SDK's error (type 200 band, outside code that cannot be had).
package cn.paycloud.quinticble;

public class QuinticException extends Exception {

    public QuinticException(String message) {
        super(message);
    }
}
