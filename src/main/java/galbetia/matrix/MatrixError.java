/*
 * Checked exception that carries a numeric error code with its text; getMessage returns the stored
 * error text rather than the superclass message.
 */
package galbetia.matrix;

public class MatrixError extends Exception {
    public static final int NO_ERROR = 0;
    public static final int TIMEOUT = 1993;
    public static final int INTERNAL_ERROR = 1999;

    private int errorCode = NO_ERROR;
    private String error;
    private String description;

    public MatrixError(int errorCode, String error) {
        this.errorCode = errorCode;
        this.error = error;
    }

    /**
     * Wrapping another throwable keeps it as the cause, copies its message and always reports
     * INTERNAL_ERROR.
     */
    public MatrixError(Throwable e) {
        super(e);
        this.errorCode = INTERNAL_ERROR;
        this.error = e.getMessage();
    }

    @Override
    public String getMessage() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
