/*
 * Exception whose message joins an optional text, the parser position and the cause, each part
 * skipped when null, and whose printStackTrace prints the cause's trace after that message.
 */
package unnamed;

public final class NestedException extends Exception {

    private Throwable cause;

    public NestedException(
            final String msg,
            final Parser parser,
            final Throwable cause)
    {
        super(
            (msg == null ? "" : msg + " ") +
            (parser == null ? "" : "(position:" + parser.getPosition() + ") ") +
            (cause == null ? "" : "caused by: " + cause)
        );

        this.cause = cause;
    }

    public void printStackTrace() {
        if(cause == null) {
            super.printStackTrace();
        } else {
            // Locking System.err keeps the message line and the cause's trace together against
            // other code that also locks it.
            synchronized(System.err) {
                System.err.println(
                	getMessage() + ";" + " nested exception is:"
                );
                cause.printStackTrace();
            }
        }
    }

}
