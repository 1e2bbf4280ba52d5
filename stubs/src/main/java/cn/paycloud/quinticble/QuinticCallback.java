// Stand-in for the band SDK's callback (type 200 band, outside code that cannot be had): every method does nothing until overridden.
package cn.paycloud.quinticble;

public class QuinticCallback<T> {

    public void onComplete(T result) {
    }

    public void onError(QuinticException exception) {
    }

    public void onProgress(int progress) {
    }
}
