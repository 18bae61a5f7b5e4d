/*
 * Builds an update model (an item, its OS entries and their resources) from an XML type definition
 * or a JSON bootstrap document, and writes that item back out as XML or prints it. XML comes in
 * through a SAX handler or, for Android resource parsers, through a pull loop that feeds an
 * equivalent tag handler. Both handlers keep one open flag per nesting level and create each child
 * with its parent object. JSON goes through fromBootstrap, which reads the runtime resource
 * section and, when the resulting item's update type is "local", the deploy section as well. Only
 * entries whose system type equals the hybrid-app constant or "Android", ignoring case, produce an
 * item.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.util.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenTypeDefinition

{
    /**
     * Within this class, only setUpdateItem assigns this field; the parsers pass this definition
     * to TalrifenUpdateItem.newInstance and never set it directly.
     */
    private TalrifenUpdateItem updateItem;

    /**
     * Shared by every SAX parse overload; each call asks it for a new SAXParser, so no parser
     * state carries over between loads.
     */
    private SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    public TalrifenUpdateItem getUpdateItem()
    {
        return updateItem;
    }

    public void setUpdateItem( TalrifenUpdateItem updateItem )
    {
        this.updateItem = updateItem;
    }

    /**
     * Each parse overload creates a new handler, so flags and half-built objects from an earlier
     * or failed parse never carry into the next one.
     */
    protected void parse( File file ) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser saxparser = parserFactory.newSAXParser();
        saxparser.parse( file, new TalrifenTypeDefinitionDefualtHandler( this ) );
    }

    protected void parse( InputSource source ) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser saxparser = parserFactory.newSAXParser();
        saxparser.parse( source, new TalrifenTypeDefinitionDefualtHandler( this ) );
    }

    protected void parse( InputStream in ) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser saxparser = parserFactory.newSAXParser();
        saxparser.parse( in, new TalrifenTypeDefinitionDefualtHandler( this ) );
    }

    /**
     * SAXParser treats this string as a URI to resolve and read, not as XML text.
     */
    protected void parse( String path ) throws ParserConfigurationException, SAXException, IOException
    {
        SAXParser saxparser = parserFactory.newSAXParser();
        saxparser.parse( path, new TalrifenTypeDefinitionDefualtHandler( this ) );
    }

    /**
     * SAX callback object that tracks how deep inside TypeDefinition, Update, Item, OS and
     * Resource the parser currently is, and creates each model object on its opening tag. Item, OS
     * and Resource open only while their parent level is open, so anything under a rejected parent
     * is skipped.
     */
    protected class TalrifenTypeDefinitionDefualtHandler extends DefaultHandler2

    {
        private TalrifenTypeDefinition typeDefinition;

        /**
         * One flag per level; while a flag is set, a second element of the same name cannot open,
         * so nested duplicates are ignored.
         */
        private boolean startedTypeDefinition;
        private boolean startedUpdate;
        private boolean startedItem;
        private boolean startedOS;
        private boolean startedResource;

        /**
         * This updateItem shadows the outer field of the same name, so assigning it never touches
         * the definition's own field; each reference is cleared when its closing tag resets the
         * matching flag.
         */
        private TalrifenUpdateItem updateItem;
        private TalrifenUpdateOS updateOS;
        private TalrifenUpdateResource updateResource;

        public TalrifenTypeDefinitionDefualtHandler( TalrifenTypeDefinition typeDefinition )
        {
            this.typeDefinition = typeDefinition;
        }

        public TalrifenTypeDefinition getTypeDefinition()
        {
            return typeDefinition;
        }

        @Override
        public void startDocument() throws SAXException
        {
            // Resets every level, so a handler reused for a second document starts outside all
            // elements.
            startedTypeDefinition = false;
            startedUpdate = false;
            startedItem = false;
            startedOS = false;
            startedResource = false;
        }

        @Override
        public void endDocument() throws SAXException
        {

        }

        @Override
        public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
        {
            // compareToIgnoreCase returning 0 means equal ignoring case, so any capitalisation of
            // the constant name matches.
            if( !startedTypeDefinition && qName.compareToIgnoreCase( Constant.TYPEDEFINITION ) == 0 )
            {
                startedTypeDefinition = true;
            }
            else if( !startedUpdate && qName.compareToIgnoreCase( Constant.UPDATE ) == 0 )
            {
                // Update can open even if TypeDefinition has not, but endElement handles closings
                // only while TypeDefinition is open, so outside it this flag would never clear.
                startedUpdate = true;
            }
            else if( startedUpdate && !startedItem && qName.compareToIgnoreCase( Constant.ITEM ) == 0 )
            {
                // An Item is accepted only with a systemtype equal to the hybrid-app constant or
                // "Android"; otherwise startedItem stays false, and every OS and Resource inside
                // that element is skipped because their branches require the open parent flag.
                String systemtype = attributes.getValue( Constant.SYSTEMTYPE );

                if( systemtype == null ) return;

                if( systemtype.compareToIgnoreCase( Constant.TALRIFEN_HYBRIDAPP ) != 0 && systemtype.compareToIgnoreCase( "Android" ) != 0 ) return;

                // The flag is set before the optional attributes are read, so a malformed timeout
                // or retry below still leaves the item open for its children.
                startedItem = true;

                String url = attributes.getValue( Constant.URL );
                String timeout = attributes.getValue( Constant.TIMEOUT );
                String retry = attributes.getValue( Constant.RETRY );
                String autoupdate = attributes.getValue( Constant.AUTOUPDATE );
                String engineurl = attributes.getValue( Constant.ENGINEURL );
                String enginesetupkey = attributes.getValue( Constant.ENGINESETUPKEY );
                String engineversion = attributes.getValue( Constant.ENGINEVERSION );
                String updatetype = attributes.getValue( Constant.UPDATETYPE );

                // The handler keeps this reference so that OS elements inside the item can use it
                // as their parent.
                updateItem = TalrifenUpdateItem.newInstance( typeDefinition );
                updateItem.setSystemType( systemtype );

                if( url != null ) updateItem.setURL( url );
                if( autoupdate != null ) updateItem.setAutoupdate( autoupdate );
                // A non-numeric timeout, for example "30s", makes parseInt throw; the exception is
                // printed, setTimeout is not called, and parsing continues with the next
                // attribute.
                if( timeout != null )
                {
                    try
                    {
                        updateItem.setTimeout( Integer.parseInt( timeout ) );
                    }
                    catch( NumberFormatException e )
                    {
                        e.printStackTrace();
                    }
                }
                if( retry != null )
                {
                    try
                    {
                        updateItem.setRetry( Integer.parseInt( retry ) );
                    }
                    catch( NumberFormatException e )
                    {
                        e.printStackTrace();
                    }
                }

                if( engineurl != null ) updateItem.setEngineURL( engineurl );
                if( enginesetupkey != null ) updateItem.setEngineSetupKey( enginesetupkey );
                if( engineversion != null ) updateItem.setEngineVersion( engineversion );

                if( updatetype != null ) updateItem.setUpdatetype( updatetype );
            }
            else if( startedItem && !startedOS && qName.compareToIgnoreCase( Constant.OS ) == 0 )
            {
                // An OS element needs a type attribute and an open item; without either, startedOS
                // stays false and that OS element's resources are skipped.
                String type = attributes.getValue( Constant.TYPE );

                if( type == null ) return;
                if( updateItem == null ) return;

                startedOS = true;

                String url = attributes.getValue( Constant.URL );
                String engineurl = attributes.getValue( Constant.ENGINEURL );
                String enginesetupkey = attributes.getValue( Constant.ENGINESETUPKEY );
                String engineversion = attributes.getValue( Constant.ENGINEVERSION );
                String timeout = attributes.getValue( Constant.TIMEOUT );
                String retry = attributes.getValue( Constant.RETRY );

                updateOS = TalrifenUpdateOS.newInstance( type, updateItem );

                if( url != null ) updateOS.setURL( url );
                if( engineurl != null ) updateOS.setEngineURL( engineurl );
                if( enginesetupkey != null ) updateOS.setEngineSetupKey( enginesetupkey );
                if( engineversion != null ) updateOS.setEngineVersion( engineversion );
                // These parseInt calls have no catch, so a non-numeric OS timeout or retry throws
                // NumberFormatException out of startElement and ends the parse.
                if( timeout != null ) updateOS.setTimeout( Integer.parseInt( timeout ) );
                if( retry != null ) updateOS.setRetry( Integer.parseInt( retry ) );
            }
            else if( startedOS && !startedResource && qName.compareToIgnoreCase( Constant.RESOURCE ) == 0 )
            {
                // A Resource needs both type and file plus an open OS; a resource missing either
                // attribute is dropped.
                String type = attributes.getValue( Constant.TYPE );
                String file = attributes.getValue( Constant.FILE );

                if( type == null || file == null ) return;
                if( updateOS == null ) return;

                startedResource = true;

                String targetpath = attributes.getValue( Constant.TARGETPATH );
                String version = attributes.getValue( Constant.VERSION );
                String failpass = attributes.getValue( Constant.FAILPASS );

                updateResource = TalrifenUpdateResource.newInstance( type, file, updateOS );

                if( targetpath != null ) updateResource.setTargetPath( targetpath );
                if( version != null ) updateResource.setVersion( version );
                // failpass is true only for the text "true" in any case; "yes", "1", an empty
                // value or a missing attribute all give false.
                if( failpass != null )
                {
                    if( failpass.compareToIgnoreCase( "true" ) == 0 )
                    {
                        updateResource.setFailpass( true );
                    }
                    else
                    {
                        updateResource.setFailpass( false );
                    }
                }
                else
                {
                    updateResource.setFailpass( false );
                }
            }
        }

        @Override
        public void endElement( String uri, String localName, String qName ) throws SAXException
        {
            // End tags are ignored until TypeDefinition is open. After that they are matched from
            // the innermost open level outwards, so an end tag that names an outer level, such as
            // an Item end while an OS is still open, changes nothing.
            if( startedTypeDefinition )
            {
                if( startedUpdate )
                {
                    if( startedItem )
                    {
                        if( startedOS )
                        {
                            if( startedResource && qName.compareToIgnoreCase( Constant.RESOURCE ) == 0 )
                            {
                                startedResource = false;
                                updateResource = null;
                            }
                            else if( qName.compareToIgnoreCase( Constant.OS ) == 0 )
                            {
                                startedOS = false;
                                updateOS = null;
                            }
                        }
                        else if( qName.compareToIgnoreCase( Constant.ITEM ) == 0 )
                        {
                            startedItem = false;
                            // Once an Item closes, a later Item in the same Update can open and
                            // build a fresh item through newInstance.
                            updateItem = null;
                        }
                    }
                    else
                    {
                        if( qName.compareToIgnoreCase( Constant.UPDATE ) == 0 )
                        {
                            startedUpdate = false;
                        }
                    }
                }
                else
                {
                    if( qName.compareToIgnoreCase( Constant.TYPEDEFINITION ) == 0 )
                    {
                        startedTypeDefinition = false;
                    }
                }
            }
        }

        /**
         * DefaultHandler2 inherits an error handler that ignores recoverable errors, so validation
         * errors do not stop parsing; fatal errors still throw.
         */
        @Override
        public void error( SAXParseException e ) throws SAXException
        {
            super.error( e );
        }
    }

    /**
     * Runs the same state machine as the SAX handler, driven by parse(XmlResourceParser) with a
     * tag name and an attribute map. Its guards differ: Item does not require an open Update, and
     * OS and Resource depend on non-null updateItem and updateOS rather than on the parent flags.
     */
    protected class TalrifenTypeDefinitionHandler

    {
        private TalrifenTypeDefinition typeDefinition;

        private boolean startedTypeDefinition;
        private boolean startedUpdate;
        private boolean startedItem;
        private boolean startedOS;
        private boolean startedResource;

        private TalrifenUpdateItem updateItem;
        private TalrifenUpdateOS updateOS;
        private TalrifenUpdateResource updateResource;

        public TalrifenTypeDefinitionHandler( TalrifenTypeDefinition typeDefinition )
        {
            this.typeDefinition = typeDefinition;
        }

        public TalrifenTypeDefinition getTypeDefinition()
        {
            return typeDefinition;
        }

        public void startDocument()
        {
            startedTypeDefinition = false;
            startedUpdate = false;
            startedItem = false;
            startedOS = false;
            startedResource = false;
        }

        public void endDocument()
        {

        }

        public void startTag( String tagName, Map<String, String> attributes )
        {
            if( !startedTypeDefinition && tagName.compareToIgnoreCase( Constant.TYPEDEFINITION ) == 0 )
            {
                startedTypeDefinition = true;
            }
            else if( !startedUpdate && tagName.compareToIgnoreCase( Constant.UPDATE ) == 0 )
            {
                startedUpdate = true;
            }
            else if( !startedItem && tagName.compareToIgnoreCase( Constant.ITEM ) == 0 )
            {
                // Attribute lookup is a HashMap get, so attribute names must match the Constant
                // names exactly, including case, while tag names are compared ignoring case.
                String systemtype = attributes.get( Constant.SYSTEMTYPE );

                if( systemtype == null ) return;

                // A rejected item leaves updateItem null, because it starts null and is cleared
                // when each accepted Item ends, so OS tags inside a rejected item fail the null
                // check.
                if( systemtype.compareToIgnoreCase( Constant.TALRIFEN_HYBRIDAPP ) != 0 && systemtype.compareToIgnoreCase( "Android" ) != 0 ) return;

                startedItem = true;

                String url = attributes.get( Constant.URL );
                String timeout = attributes.get( Constant.TIMEOUT );
                String retry = attributes.get( Constant.RETRY );
                String autoupdate = attributes.get( Constant.AUTOUPDATE );
                String engineurl = attributes.get( Constant.ENGINEURL );
                String enginesetupkey = attributes.get( Constant.ENGINESETUPKEY );
                String engineversion = attributes.get( Constant.ENGINEVERSION );
                String updatetype = attributes.get( Constant.UPDATETYPE );

                updateItem = TalrifenUpdateItem.newInstance( typeDefinition );
                updateItem.setSystemType( systemtype );

                if( url != null ) updateItem.setURL( url );
                if( autoupdate != null ) updateItem.setAutoupdate( autoupdate );
                if( timeout != null )
                {
                    try
                    {
                        updateItem.setTimeout( Integer.parseInt( timeout ) );
                    }
                    catch( NumberFormatException e )
                    {
                        e.printStackTrace();
                    }
                }
                if( retry != null )
                {
                    try
                    {
                        updateItem.setRetry( Integer.parseInt( retry ) );
                    }
                    catch( NumberFormatException e )
                    {
                        e.printStackTrace();
                    }
                }

                if( engineurl != null ) updateItem.setEngineURL( engineurl );
                if( enginesetupkey != null ) updateItem.setEngineSetupKey( enginesetupkey );
                if( engineversion != null ) updateItem.setEngineVersion( engineversion );

                if( updatetype != null ) updateItem.setUpdatetype( updatetype );
            }
            else if( !startedOS && tagName.compareToIgnoreCase( Constant.OS ) == 0 )
            {
                String type = attributes.get( Constant.TYPE );

                if( type == null ) return;
                // This null check is what ties an OS to an open item here, because the branch
                // above does not test startedItem.
                if( updateItem == null ) return;

                startedOS = true;

                String url = attributes.get( Constant.URL );
                String timeout = attributes.get( Constant.TIMEOUT );
                String retry = attributes.get( Constant.RETRY );
                String engineurl = attributes.get( Constant.ENGINEURL );
                String enginesetupkey = attributes.get( Constant.ENGINESETUPKEY );
                String engineversion = attributes.get( Constant.ENGINEVERSION );

                updateOS = TalrifenUpdateOS.newInstance( type, updateItem );

                if( url != null ) updateOS.setURL( url );
                if( engineurl != null ) updateOS.setEngineURL( engineurl );
                if( enginesetupkey != null ) updateOS.setEngineSetupKey( enginesetupkey );
                if( engineversion != null ) updateOS.setEngineVersion( engineversion );
                // As in the SAX handler, a non-numeric OS timeout or retry throws
                // NumberFormatException out of startTag and out of parse(XmlResourceParser).
                if( timeout != null ) updateOS.setTimeout( Integer.parseInt( timeout ) );
                if( retry != null ) updateOS.setRetry( Integer.parseInt( retry ) );
            }
            else if( !startedResource && tagName.compareToIgnoreCase( Constant.RESOURCE ) == 0 )
            {
                String type = attributes.get( Constant.TYPE );
                String file = attributes.get( Constant.FILE );

                if( type == null || file == null ) return;
                // This null check ties the resource to an open OS, because startedOS is not tested
                // in this branch.
                if( updateOS == null ) return;

                startedResource = true;

                String targetpath = attributes.get( Constant.TARGETPATH );
                String version = attributes.get( Constant.VERSION );
                String failpass = attributes.get( Constant.FAILPASS );

                updateResource = TalrifenUpdateResource.newInstance( type, file, updateOS );

                if( targetpath != null ) updateResource.setTargetPath( targetpath );
                if( version != null ) updateResource.setVersion( version );
                // Same rule as the SAX path: only "true", ignoring case, sets failpass; every
                // other value, or none, sets false.
                if( failpass != null )
                {
                    if( failpass.compareToIgnoreCase( "true" ) == 0 )
                    {
                        updateResource.setFailpass( true );
                    }
                    else
                    {
                        updateResource.setFailpass( false );
                    }
                }
                else
                {
                    updateResource.setFailpass( false );
                }
            }
        }

        public void endTag( String tagName )
        {
            // Closings follow the same innermost-first order as endElement; nothing closes until
            // TypeDefinition has opened.
            if( startedTypeDefinition )
            {
                if( startedUpdate )
                {
                    if( startedItem )
                    {
                        if( startedOS )
                        {
                            if( startedResource && tagName.compareToIgnoreCase( Constant.RESOURCE ) == 0 )
                            {
                                startedResource = false;
                                updateResource = null;
                            }
                            else if( tagName.compareToIgnoreCase( Constant.OS ) == 0 )
                            {
                                startedOS = false;
                                // Nulling updateOS here, and updateItem when an Item ends, stops
                                // later tags from attaching to a parent that has already closed.
                                updateOS = null;
                            }
                        }
                        else if( tagName.compareToIgnoreCase( Constant.ITEM ) == 0 )
                        {
                            startedItem = false;
                            updateItem = null;
                        }
                    }
                    else
                    {
                        if( tagName.compareToIgnoreCase( Constant.UPDATE ) == 0 )
                        {
                            startedUpdate = false;
                        }
                    }
                }
                else
                {
                    if( tagName.compareToIgnoreCase( Constant.TYPEDEFINITION ) == 0 )
                    {
                        startedTypeDefinition = false;
                    }
                }
            }
        }
    }

    /**
     * Walks the pull parser from its current event up to END_DOCUMENT, turning START_TAG and
     * END_TAG into handler calls and ignoring text and all other events. startDocument fires only
     * if the parser has not yet moved past START_DOCUMENT; the fresh handler starts with every
     * flag false either way.
     */
    protected void parse( XmlResourceParser parser ) throws XmlPullParserException, IOException
    {
        TalrifenTypeDefinitionHandler handler = new TalrifenTypeDefinitionHandler( this );
        for( int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next() )
        {
            switch( event )
            {
                case XmlPullParser.START_DOCUMENT:
                    handler.startDocument();
                    break;

                case XmlPullParser.END_DOCUMENT:
                    handler.endDocument();
                    break;

                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // A new map is built for each tag from the parser's attribute names and
                    // values, because startTag reads the attributes through plain map lookups.
                    HashMap<String, String> attributes = new HashMap<String, String>();
                    for( int i = 0; i < parser.getAttributeCount(); i++ )
                    {
                        attributes.put( parser.getAttributeName( i ), parser.getAttributeValue( i ) );
                    }
                    handler.startTag( name, attributes );
                    break;

                case XmlPullParser.END_TAG:
                    handler.endTag( parser.getName() );
                    break;
            }
        }
        // endDocument is called here, after the loop has stopped at END_DOCUMENT.
        handler.endDocument();
    }

    /**
     * The public load overloads only forward to the matching protected parse, which creates a new
     * handler bound to this definition.
     */
    public void load( File file ) throws ParserConfigurationException, SAXException, IOException

    {
        parse( file );
    }

    public void load( InputSource source ) throws ParserConfigurationException, SAXException, IOException

    {
        parse( source );
    }

    public void load( InputStream inputstream ) throws ParserConfigurationException, SAXException, IOException

    {
        parse( inputstream );
    }

    public void load( String path ) throws ParserConfigurationException, SAXException, IOException

    {
        parse( path );
    }


    public void load( XmlResourceParser parser ) throws XmlPullParserException, IOException

    {
        parse( parser );
    }

    /**
     * Parses bootstrap JSON held in a string. The resource section is required, while the deploy
     * section is optional and is read only for a "local" update type.
     */
    public void fromBootstrap( String config ) throws JSONException
    {

        // strip a leading byte order mark
        if( config.startsWith( "\uFEFF" ) )
            config = config.substring( 1 );

        JSONTokener jsontokener = new JSONTokener( config );
        // The cast requires the top-level JSON value to be an object; an array or a plain value
        // throws ClassCastException.
        JSONObject root = (JSONObject) jsontokener.nextValue();

        if( root == null ) return;

        // getJSONObject throws JSONException when the key is missing or does not hold an object,
        // so a bootstrap without runtime or resource fails instead of returning.
        JSONObject runtime = root.getJSONObject( "runtime" );

        if( runtime == null ) return;

        JSONObject resource = runtime.getJSONObject( "resource" );

        if( resource == null ) return;

        // The resource section is processed first because the deploy check below reads
        // getUpdateItem and depends on the item recorded on this definition by then.
        this.fromJSONObject( resource );
        
        // optJSONObject returns null when deploy is missing, so such a bootstrap stops here once
        // the resource section has been loaded.
        JSONObject deploy = runtime.optJSONObject( "deploy" );

        if( deploy == null ) return;
        
        // This test is case-sensitive, unlike the ignore-case matching elsewhere, so "Local" does
        // not qualify. fromJSONObject2 then builds a further item whose type it forces to "local".
        if( getUpdateItem() != null && getUpdateItem().getUpdatetype() != null 
                && getUpdateItem().getUpdatetype().equals( "local" ) )
            this.fromJSONObject2( deploy );
    }

    public void fromBootstrap( URL url ) throws JSONException, IOException
    {
        // Uses a 30-second timeout.
        fromBootstrap( url, 30 );
    }

    /**
     * timeout is in seconds and applies only to http and https URLs.
     */
    public void fromBootstrap( URL url, int timeout ) throws JSONException, IOException
    {
        String proto = url.getProtocol();

        // Only http and https, in any case, get connect and read timeouts; other schemes such as
        // file or jar go through openStream with no timeout applied.
        if( proto.toLowerCase().equals( "http" ) || proto.toLowerCase().equals( "https" ) )
        {
            HttpURLConnection hc = (HttpURLConnection)url.openConnection();
            // Seconds are converted to milliseconds, so the default 30 becomes 30000 ms for both
            // connect and read. By HttpURLConnection rules 0 means wait indefinitely and a
            // negative value throws IllegalArgumentException; values above 2147483 overflow int.
            int time = timeout * 1000;
            hc.setConnectTimeout( time );
            hc.setReadTimeout( time );
            try
            {
                hc.connect();
                // getInputStream throws IOException for HTTP status codes of 400 and above, so an
                // error body is not parsed as bootstrap JSON; the InputStream overload closes the
                // stream.
                fromBootstrap( hc.getInputStream() );
            }
            finally
            {
                // disconnect runs even when reading or JSON parsing fails, which releases the
                // connection.
                hc.disconnect();
            }
            hc = null;
        }
        else
        {
            // The InputStream overload closes the stream opened here, including when reading
            // fails.
            fromBootstrap( url.openStream() );
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public void fromBootstrap( InputStream is ) throws JSONException, IOException
    {
        // The whole body is buffered before decoding, so a multibyte UTF-8 character split across
        // two 8192-byte reads still decodes correctly.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[8192];
        try
        {
            while( true )
            {
                int len = is.read( buff );
                if( len == -1 )
                    break;
                baos.write( buff, 0, len );
            }
        }
        finally
        {
            // Closing happens in finally, so the stream is released even when a read throws
            // partway through.
            is.close();
        }

        // Decoding always uses UTF-8 whatever charset a server declares; a UTF-8 byte order mark
        // decodes to U+FEFF, which the String overload removes.
        String code = new String( baos.toByteArray(), "utf-8" );
        baos = null;
        buff = null;

        fromBootstrap( code );
    }

    public void fromBootstrap( File file ) throws JSONException, IOException
    {
        // A missing file throws FileNotFoundException here; once the stream is open, the
        // InputStream overload closes it.
        fromBootstrap( new FileInputStream( file ) );
    }

    /**
     * Turns the runtime resource section into items. Each top-level key that matches the
     * hybrid-app constant or "Android", ignoring case, becomes a new item whose system type is the
     * key as written. Inside it, the reserved setting keys become item settings and every other
     * key is treated as an OS type, whose object may hold its own update URL, timeout, retry and
     * resources array.
     */
    protected void fromJSONObject( JSONObject item ) throws JSONException
    {
        JSONObject jsonitem;

        TalrifenUpdateItem update = null;
        TalrifenUpdateOS updateos = null;
        TalrifenUpdateResource updateresource = null;


        String key;
        String updateurl;
        String timeout;
        String retry;
        String autoupdate;
        String updatetype;
        String type;
        String url;
        String targetpath;
        String version;
        String file;
        String failpass;

        for( Iterator<String> i = item.keys(); i.hasNext(); )
        {
            key = i.next();

            if( key == null ) continue;

            // Other keys, for example "iOS", are skipped without their values being read, so those
            // values may hold anything.
            if( !( key.compareToIgnoreCase( Constant.TALRIFEN_HYBRIDAPP ) == 0 || key.compareToIgnoreCase( "Android" ) == 0 ) ) continue;

            // A matching key whose value is not an object makes getJSONObject throw JSONException,
            // which ends the whole bootstrap.
            jsonitem = item.getJSONObject( key );

            if( jsonitem == null ) continue;

            // These are reset for each matching key, so settings from a previous item do not carry
            // over.
            updateurl = null;
            timeout = null;
            retry = null;
            autoupdate = null;
            updatetype = null;

            if( jsonitem.has( Constant.UPDATEURL ) )
            {
                updateurl = jsonitem.getString( Constant.UPDATEURL );
            }
            if( jsonitem.has( Constant.TIMEOUT ) )
            {
                timeout = jsonitem.getString( Constant.TIMEOUT );
            }
            if( jsonitem.has( Constant.RETRY ) )
            {
                retry = jsonitem.getString( Constant.RETRY );
            }
            if( jsonitem.has( Constant.AUTOUPDATE ) )
            {
                autoupdate = jsonitem.getString( Constant.AUTOUPDATE );
            }

            if( jsonitem.has( Constant.UPDATETYPE ) )
            {
                updatetype = jsonitem.getString( Constant.UPDATETYPE );
            }

            // Every matching key gets its own newInstance call, so a document with both the
            // hybrid-app key and "Android" creates two items.
            update = TalrifenUpdateItem.newInstance( this );

            update.setSystemType( key );

            if( updateurl != null ) update.setURL( updateurl );

            // An empty string counts as absent for autoupdate, timeout and retry, so "" leaves
            // those setters uncalled; updateurl and updatetype are passed on even when empty.
            if( autoupdate != null && autoupdate.length() > 0 ) update.setAutoupdate( autoupdate );

            // A timeout of "30" sets 30, while "30s" throws NumberFormatException, which is
            // printed and skipped so the rest of the item still loads.
            if( timeout != null && timeout.length() > 0 )
            {
                try
                {
                    update.setTimeout( Integer.parseInt( timeout ) );
                }
                catch( NumberFormatException e )
                {
                    e.printStackTrace();
                }
            }
            if( retry != null && retry.length() > 0 )
            {
                try
                {
                    update.setRetry( Integer.parseInt( retry ) );
                }
                catch( NumberFormatException e )
                {
                    e.printStackTrace();
                }
            }

            if( updatetype != null ) update.setUpdatetype( updatetype );

            for( Iterator<String> j = jsonitem.keys(); j.hasNext(); )
            {
                type = j.next();

                // Any key outside the reserved setting names, compared ignoring case, is taken as
                // an OS type. The engine keys are excluded as well and are not read at this level,
                // so they never become OS entries.
                if( !type.equalsIgnoreCase( Constant.UPDATEURL ) && !type.equalsIgnoreCase( Constant.TIMEOUT ) && !type.equalsIgnoreCase( Constant.RETRY )
                        && !type.equalsIgnoreCase( Constant.AUTOUPDATE ) && !type.equalsIgnoreCase( Constant.ENGINEURL ) && !type.equalsIgnoreCase( Constant.ENGINESETUPKEY )
                        && !type.equalsIgnoreCase( Constant.ENGINEVERSION ) && !type.equalsIgnoreCase( Constant.UPDATETYPE ) )
                {
                    // An OS key whose value is not an object makes getJSONObject throw
                    // JSONException and aborts the bootstrap.
                    JSONObject jsontype = jsonitem.getJSONObject( type );

                    if( jsontype == null ) continue;

                    url = null;

                    if( jsontype.has( Constant.UPDATEURL ) )
                    {
                        url = jsontype.getString( Constant.UPDATEURL );
                    }

                    // without own values the OS entry keeps the item's timeout and retry
                    String ostimeout = timeout;
                    String osretry = retry;

                    // For example, an item timeout of "30" with an OS timeout of "60" gives that
                    // OS 60, and with no OS timeout it gets 30. An inherited empty string is not
                    // filtered here, so "" reaches parseInt, throws, and is printed.
                    if( jsontype.has( Constant.TIMEOUT ) )
                    {
                        ostimeout = jsontype.getString( Constant.TIMEOUT );
                    }

                    if( jsontype.has( Constant.RETRY ) )
                    {
                        osretry = jsontype.getString( Constant.RETRY );
                    }

                    // The OS type is the key exactly as written, such as "all" in the sample in
                    // main.
                    updateos = TalrifenUpdateOS.newInstance( type, update );

                    if( url != null ) updateos.setURL( url );

                    if( ostimeout != null )
                    {
                        try
                        {
                            updateos.setTimeout( Integer.parseInt( ostimeout ) );
                        }
                        catch( NumberFormatException e )
                        {
                            e.printStackTrace();
                        }
                    }

                    if( osretry != null )
                    {
                        try
                        {
                            updateos.setRetry( Integer.parseInt( osretry ) );
                        }
                        catch( NumberFormatException e )
                        {
                            e.printStackTrace();
                        }
                    }

                    // The resources array is optional; without one, the OS keeps only its URL,
                    // timeout and retry. optJSONArray also returns null for a value that is not an
                    // array.
                    JSONArray jsonarray = jsontype.optJSONArray( Constant.RESOURCES );

                    if( jsonarray == null ) continue;

                    for( int k = 0; k < jsonarray.length(); k++ )
                    {
                        // An array element that is not an object makes getJSONObject throw
                        // JSONException.
                        JSONObject resources = jsonarray.getJSONObject( k );

                        if( resources == null ) continue;

                        // type and file are required, and getString throws JSONException when
                        // either is missing. type is reused here for the resource type, so after
                        // this loop it no longer holds the OS name; the outer loop reassigns it
                        // from its iterator before each use.
                        type = resources.getString( Constant.TYPE );
                        file = resources.getString( Constant.FILE );

                        if( type == null || file == null ) continue;

                        // These are reset for each resource, so values from the previous array
                        // element do not carry over.
                        targetpath = null;
                        version = null;
                        failpass = null;

                        if( resources.has( Constant.TARGETPATH ) )
                        {
                            targetpath = resources.getString( Constant.TARGETPATH );
                        }
                        if( resources.has( Constant.VERSION ) )
                        {
                            version = resources.getString( Constant.VERSION );
                        }
                        if( resources.has( Constant.FAILPASS ) )
                        {
                            failpass = resources.getString( Constant.FAILPASS );
                        }

                        updateresource = TalrifenUpdateResource.newInstance( type, file, updateos );

                        if( targetpath != null ) updateresource.setTargetPath( targetpath );
                        if( version != null ) updateresource.setVersion( version );

                        // Only "true", ignoring case, sets failpass; any other text, or a missing
                        // key, sets false.
                        if( failpass != null )
                        {
                            if( failpass.compareToIgnoreCase( "true" ) == 0 )
                            {
                                updateresource.setFailpass( true );
                            }
                            else
                            {
                                updateresource.setFailpass( false );
                            }
                        }
                        else
                        {
                            updateresource.setFailpass( false );
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the deploy section in the same item, OS and resource shape as fromJSONObject, but
     * takes only update URLs and resources. Timeout, retry and autoupdate are neither read nor
     * inherited, and each item's update type is set to "local" whatever the JSON says.
     */
    protected void fromJSONObject2( JSONObject item ) throws JSONException
    {
        JSONObject jsonitem;

        TalrifenUpdateItem update = null;
        TalrifenUpdateOS updateos = null;
        TalrifenUpdateResource updateresource = null;


        String key;
        String updateurl;
        String type;
        String url;
        String targetpath;
        String version;
        String file;
        String failpass;

        for( Iterator<String> i = item.keys(); i.hasNext(); )
        {
            key = i.next();

            if( key == null ) continue;

            if( !( key.compareToIgnoreCase( Constant.TALRIFEN_HYBRIDAPP ) == 0 || key.compareToIgnoreCase( "Android" ) == 0 ) ) continue;

            jsonitem = item.getJSONObject( key );

            if( jsonitem == null ) continue;

            updateurl = null;

            if( jsonitem.has( Constant.UPDATEURL ) )
            {
                updateurl = jsonitem.getString( Constant.UPDATEURL );
            }

            update = TalrifenUpdateItem.newInstance( this );

            update.setSystemType( key );

            if( updateurl != null ) update.setURL( updateurl );

            // Forced here, so an item built from deploy reports "local" even though no updatetype
            // key is read from deploy.
            update.setUpdatetype( "local" );

            for( Iterator<String> j = jsonitem.keys(); j.hasNext(); )
            {
                type = j.next();

                // Same reserved-key filter as fromJSONObject, so setting keys present in deploy
                // are skipped rather than treated as OS types.
                if( !type.equalsIgnoreCase( Constant.UPDATEURL ) && !type.equalsIgnoreCase( Constant.TIMEOUT ) && !type.equalsIgnoreCase( Constant.RETRY )
                        && !type.equalsIgnoreCase( Constant.AUTOUPDATE ) && !type.equalsIgnoreCase( Constant.ENGINEURL ) && !type.equalsIgnoreCase( Constant.ENGINESETUPKEY )
                        && !type.equalsIgnoreCase( Constant.ENGINEVERSION ) && !type.equalsIgnoreCase( Constant.UPDATETYPE ) )
                {
                    JSONObject jsontype = jsonitem.getJSONObject( type );

                    if( jsontype == null ) continue;

                    url = null;

                    if( jsontype.has( Constant.UPDATEURL ) )
                    {
                        url = jsontype.getString( Constant.UPDATEURL );
                    }

                    updateos = TalrifenUpdateOS.newInstance( type, update );

                    if( url != null ) updateos.setURL( url );

                    JSONArray jsonarray = jsontype.optJSONArray( Constant.RESOURCES );

                    if( jsonarray == null ) continue;

                    for( int k = 0; k < jsonarray.length(); k++ )
                    {
                        JSONObject resources = jsonarray.getJSONObject( k );

                        if( resources == null ) continue;

                        // As in fromJSONObject, type now holds the resource type; the OS loop
                        // reassigns it from its iterator before it is next used as an OS name.
                        type = resources.getString( Constant.TYPE );
                        file = resources.getString( Constant.FILE );

                        if( type == null || file == null ) continue;

                        targetpath = null;
                        version = null;
                        failpass = null;

                        if( resources.has( Constant.TARGETPATH ) )
                        {
                            targetpath = resources.getString( Constant.TARGETPATH );
                        }
                        if( resources.has( Constant.VERSION ) )
                        {
                            version = resources.getString( Constant.VERSION );
                        }
                        if( resources.has( Constant.FAILPASS ) )
                        {
                            failpass = resources.getString( Constant.FAILPASS );
                        }

                        updateresource = TalrifenUpdateResource.newInstance( type, file, updateos );

                        if( targetpath != null ) updateresource.setTargetPath( targetpath );
                        if( version != null ) updateresource.setVersion( version );

                        if( failpass != null )
                        {
                            if( failpass.compareToIgnoreCase( "true" ) == 0 )
                            {
                                updateresource.setFailpass( true );
                            }
                            else
                            {
                                updateresource.setFailpass( false );
                            }
                        }
                        else
                        {
                            updateresource.setFailpass( false );
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a UTF-8 XML file with TypeDefinition and Update wrappers around whatever
     * updateItem.writeTo emits; with no item, the file still holds the empty wrappers. The tag
     * names here are literal text, while the parsers compare element names against Constant names
     * ignoring case.
     */
    public void writeTo( File file ) throws IOException

    {
        OutputStreamWriter writer = null;

        try
        {
            // FileOutputStream truncates an existing file. If the file cannot be opened, writer
            // stays null and the finally block skips flushing.
            writer = new OutputStreamWriter( new FileOutputStream( file ), "utf-8" );

            // The declared encoding matches the writer's utf-8, so a reader decodes non-ASCII
            // values the same way they were written.
            writer.write( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
            writer.write( "<TypeDefinition>\n" );
            writer.write( "\t<Update>\n" );

            if( updateItem != null )
            {
                updateItem.writeTo( writer );
            }

            writer.write( "\t</Update>\n" );
            writer.write( "</TypeDefinition>\n" );
        }
        finally
        {
            // flush pushes out buffered characters before close, which also closes the underlying
            // FileOutputStream.
            if( writer != null )
            {
                writer.flush();
                writer.close();
            }
        }
    }

    /**
     * Prints a heading and, when an item is set, delegates to it with a two-space indent for the
     * nested output.
     */
    public void print( PrintStream out )

    {
        out.println( "=== Type Definition" );

        if( updateItem != null )
        {
            updateItem.print( "  ", out );
        }
    }

    /**
     * Builds a sample bootstrap document by string concatenation, parses it and prints the result.
     * Only runtime.resource is read, so the top-level version key is ignored, and with no deploy
     * section the local-type branch is not taken.
     */
    public static void main( String[] args ) throws ParserConfigurationException, SAXException, IOException, JSONException
    {
        TalrifenTypeDefinition t = new TalrifenTypeDefinition();

        // The pieces are joined without newlines; JSONTokener ignores whitespace between tokens,
        // so the layout does not matter.
        String code = "";
        code+= "{" ;
        code+= "    \"version\": \"14.0.0.1\"," ;
        code+= "    \"runtime\": {" ;
        code+= "        \"resource\" : {" ;
        // The key "Android" equals the literal that fromJSONObject compares against, so this entry
        // is accepted.
        code+= "              \"Android\" : {" ;
        code+= "                \"retry\" : \"3\"," ;
        code+= "                \"timeout\" : \"30\"," ;
        code+= "                \"updateurl\" : \"./update/Android/\"," ;
              
        code+= "                \"all\" : {" ;
        code+= "                  \"updateurl\" : \"./update/Android/all_os/\"," ;
              
        code+= "                  \"default\" : {" ;
        code+= "                    \"updateurl\" : \"./update/Android/all_os/default_device/\"," ;
                      
        code+= "                    \"resources\" :" ;
        code+= "                    [{\"type\" : \"Engine\",\"file\" : \"talrifen17lib.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"}," ;
        code+= "                     {\"type\" : \"File\",\"file\" : \"Run.zip\",\"targetpath\" : \"\",\"ref\" : \"\",\"version\" : \"1000\",\"failpass\" : \"false\"}]" ;
        code+= "                  }" ;
              
        code+= "               }" ;
              
        code+= "            }" ;
              
              
        code+= "        }" ;
        code+= "    }" ;
        code+= "}" ;

        // The string carries no byte order mark and is parsed directly, without the stream path's
        // UTF-8 decoding.
        t.fromBootstrap( code );

        t.print( System.out );
    }
}
