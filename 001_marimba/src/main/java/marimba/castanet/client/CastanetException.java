package marimba.castanet.client;

/**
 * CastanetException is used as an encapsulation for a numerous variety
 * of errors that can occur in the castanet client. Besides the error code,
 * an exception can carry a detail code and an argument describing where
 * and why the error has occured.
 */
public class CastanetException extends java.lang.Exception {
    int error;
    int errorDetail;
    Object arg;

    /**
     * Create an exception object.
     */
    public CastanetException(int errorNumber, int detailCode, Object argument) {
        error = errorNumber;
        errorDetail = detailCode;
        arg = argument;
    }

    /**
     * A detail of -1 with a null argument means the exception carries no detail.
     */
    public CastanetException(int errorNumber) {
        this(errorNumber, -1, null);
    }

    public int getErrorCode() {
        return error;
    }

    public int getErrorDetail() {
        return errorDetail;
    }

    public Object getArgument() {
        return arg;
    }

    public String toString() {
        // The constructors here pass no message, so the code form is printed. An example is
        // marimba.castanet.client.CastanetException[609/-1: somehost].
        if (getMessage() != null) {
            return super.toString();
        }
        return getClass().getName() + "[" + error + "/" + errorDetail + ": " + arg + "]";
    }
}
