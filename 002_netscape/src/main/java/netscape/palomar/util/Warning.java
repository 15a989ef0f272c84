/*
 * A timestamped warning built on CascadedException that supplies message templates per id and
 * renders as a multi-line report or as a single line.
 */
package netscape.palomar.util;

import java.util.Date;

public class Warning extends CascadedException
{
    public Warning( int id, Exception e )
        { super( id, e ); }
    
    public Warning( int id )
        { super( id ); }

    /**
     * Id 0 gets a generic template, and any other id, such as 42, yields "Warning 42 ($msg)".
     */
    protected String lookup( int id )
    {
        switch (id)
        {
            case 0:
                return "Unspecified Warning ($msg)";
    
            default:
                return "Warning " + id + " ($msg)";
        }
    }

    /**
     * Set when the warning is constructed, so output shows creation time, not print time.
     */
    private Date _timeStamp = new Date();

    public String toString()
    {
        StringBuffer res = new StringBuffer();
        res.append( "Warning: " );
        res.append( getTextForId( errorID ) );
        res.append( "\n" );
        res.append( _timeStamp.toString() );
        if (previous != null)
        {
            res.append( "\n    exception caught:\n" );
            res.append( previous.toString() );
        }
        return res.toString();
    }

    public String getOneLiner()
    {
        return    _timeStamp.toString() + ": " +
                  getTextForId( errorID );
    }
}
