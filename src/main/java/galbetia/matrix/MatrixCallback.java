/*
 * Result of an asynchronous matrix operation: exactly one of the two methods is meant to be called.
 */
package galbetia.matrix;

public interface MatrixCallback<T> {
    void success(T result);

    void error(MatrixError error);
}
