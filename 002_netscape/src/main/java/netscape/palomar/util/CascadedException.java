package netscape.palomar.util;

/**
 * An exception named by a numeric id, optionally carrying the exception that caused it.
 * Subclasses supply the text for each id; a "$msg" in that text stands for the cause's message.
 */
public abstract class CascadedException extends Exception
{
    protected int errorID;
    /**
     * This may be null, and getTextForId then puts an empty string in place of "$msg".
     */
    protected Exception previous;

    public CascadedException( int id )
        { this( id, null ); }

    public CascadedException( int id, Exception e )
    {
        errorID = id;
        previous = e;
    }

    /**
     * Returns the text for id, with every "$msg" replaced by the cause's message, or by nothing
     * when there is no cause or it has no message.
     */
    public String getTextForId( int id )
    {
        String msg = "";

        if (previous != null && previous.getMessage() != null)
            msg = previous.getMessage();

        // replace substitutes every "$msg", not only the first one. lookup must return non-null
        // text for any id it is given.
        return lookup( id ).replace( "$msg", msg );
    }

    protected abstract String lookup( int id );
}
