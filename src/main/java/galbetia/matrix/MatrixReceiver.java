/*
 * Receives each item (message or device) as it arrives.
 */
package galbetia.matrix;

public interface MatrixReceiver<T> {
    void onReceive(T t);
}
