/*
 * Persists finished runs and GPS tracks as private app files and reads them back. store(Repeats)
 * writes a session as JSON under a "session-" name, and store(Fixes) writes a track as GPX under a
 * "gpx-" name. Both then call cleanUp, which trims each kind to the newest getMaxStoredSessions()
 * files. A session store also copies CSV and JSON to a folder on external storage when the
 * application's user-space setting is on, and it turns that setting off if no storage is mounted.
 * load parses session files back into Repeats, while loadSessions and loadGpx return the raw text.
 */
package hba.run_10_20_30.utils;

import android.content.Context;
import android.os.Environment;

import hba.run_10_20_30.Run_10_20_30App;
import hba.run_10_20_30.datacontainers.Fixes;
import hba.run_10_20_30.datacontainers.Interval;
import hba.run_10_20_30.datacontainers.Repeat;
import hba.run_10_20_30.datacontainers.Repeats;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionStores
{

    /**
     * File names are a prefix, then System.currentTimeMillis(), then an extension. The load,
     * remove and cleanUp loops filter on these prefixes, so the two kinds of file never mix.
     */
    private static final String	SESSION_FILE_PREFIX		= "session-";
    private static final String	GPX_FILE_PREFIX			= "gpx-";

    private final Run_10_20_30App		application;
    /**
     * Passed to storeToUserSpace so that the external copy includes a JSON file next to the CSV.
     */
    private static final boolean 		WRITE_JSON_TO_USERSPACE			= true;


    public SessionStores( Run_10_20_30App application )
    {
        this.application = application;
    }


    /**
     * Returns the JSON it wrote, or null when nothing is stored. An IOException while writing is
     * only printed, so the JSON is still returned even if the private file was not written.
     */
    public String store( Repeats repeats )
    {
        if ( repeats == null )
        {
            return null;
        }
        // A session with no repeats, or whose repeats all have zero intervals, is not saved.
        if ( !containsData( repeats ) )
        {
            return null;
        }
        String data = repeats.toJson();
        String fileName = SESSION_FILE_PREFIX + System.currentTimeMillis() + ".json";
        FileOutputStream os = null;
        try
        {
            os = application.openFileOutput( fileName, Context.MODE_PRIVATE );
            // getBytes uses the platform default charset, and loadFile decodes with the same
            // default through ByteArrayOutputStream.toString.
            os.write( data.getBytes() );
        } catch( IOException iOException )
        {
            iOException.printStackTrace();
        }
        finally
        {
            if ( os != null )
            {
                try
                {
                    os.close();
                } catch( IOException iOException )
                {
                }
            }
        }
        // Runs after the new file is written, so that file counts toward the limit as the newest
        // entry.
        cleanUp();
        // storeToUserSpace itself returns early unless the user-space setting is on.
        storeToUserSpace( repeats, WRITE_JSON_TO_USERSPACE );
        return data;
    }


    /**
     * Follows the same write-then-trim path as the session store, but writes GPX and makes no
     * external copy. A null or empty track stores nothing and returns null.
     */
    public String store( final Fixes trackPoint )
    {
        if ( trackPoint == null )
        {
            return null;
        }
        if ( trackPoint.size() <= 0 )
        {
            return null;
        }
        String data = trackPoint.toGpx();
        String fileName = GPX_FILE_PREFIX + System.currentTimeMillis() + ".gpx";
        FileOutputStream os = null;
        try
        {
            os = application.openFileOutput( fileName, Context.MODE_PRIVATE );
            os.write( data.getBytes() );
        } catch( IOException iOException )
        {
            iOException.printStackTrace();
        }
        finally
        {
            if ( os != null )
            {
                try
                {
                    os.close();
                } catch( IOException iOException )
                {
                }
            }
        }
        cleanUp();
        return data;
    }


    /**
     * Parses every session file in name order. Files that fail to read or parse are left out of
     * the list, and loadFile deletes the unparseable ones.
     */
    public List<Repeats> load()
    {
        List<Repeats> repeatsList = new ArrayList<Repeats>();
        String filenameList[] = application.fileList();
        // Names differ only in the millisecond timestamp, so ascending order is oldest first as
        // long as the timestamps have the same number of digits.
        Arrays.sort( filenameList );
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( !filenameList[i].startsWith( SESSION_FILE_PREFIX ) )
            {
                continue;
            }
            Repeats repeats = loadFile( filenameList[i] );
            if ( repeats != null )
            {
                repeatsList.add( repeats );
            }
        }
        return repeatsList;
    }


    /**
     * Returns the raw JSON text of each session file in name order. An entry is null when its file
     * could not be read.
     */
    public List<String> loadSessions()
    {
        List<String> ret = new ArrayList<String>();
        String filenameList[] = application.fileList();
        Arrays.sort( filenameList );
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( !filenameList[i].startsWith( SESSION_FILE_PREFIX ) )
            {
                continue;
            }
            String s = readFile( filenameList[i] );
            ret.add( s );
        }
        return ret;
    }


    /**
     * Works like loadSessions, but for the GPX track files.
     */
    public List<String> loadGpx()
    {
        List<String> ret = new ArrayList<String>();
        String filenameList[] = application.fileList();
        Arrays.sort( filenameList );
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( !filenameList[i].startsWith( GPX_FILE_PREFIX ) )
            {
                continue;
            }
            String s = readFile( filenameList[i] );
            ret.add( s );
        }
        return ret;
    }


    /**
     * Deletes every file whose name starts with the gpx- prefix, newest name first.
     */
    public void removeAllGpxFiles()
    {
        String filenameList[] = application.fileList();
        Arrays.sort( filenameList, new Comparator<String>()
        {
            @Override
            public int compare( String o1, String o2 )
            {
                return o2.compareTo( o1 );
            }
        } );
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( filenameList[i].startsWith( GPX_FILE_PREFIX ) )
            {
                application.deleteFile( filenameList[i] );
            }
        }
        return;
    }


    /**
     * Writes a CSV, and also a JSON file when writeJson is set, to the Run-10-20-30 folder on
     * external storage. Both files share one base name: "stat-" plus the local time to the second.
     */
    private void storeToUserSpace( Repeats repeats, boolean writeJson )
    {
        if ( !application.isSessionsStoredInUserSpace() )
        {
            return;
        }
        if ( hasExternalStorageState() == false )
        {
            // With the setting off, later stores skip the external copy until the setting is
            // switched on again.
            application.setSessionsStoredInUserSpace( false );
            return;
        }
        File userSpaceDir = new File( Environment.getExternalStorageDirectory(), "Run-10-20-30" );
        // The US locale keeps the digits ASCII whatever the device language, and the quoted
        // underscore separates the date from the time.
        String filebase = "stat-" + new SimpleDateFormat( "yyyy-MM-dd'_'HH.mm.ss", Locale.US ).format( new Date() );
        String data;
        String fileName;
        // Interval's header row goes before the rows from the Repeats, so the file forms one CSV
        // table.
        data = Interval.csvHeaders() + repeats.toCSV();
        fileName = filebase + ".csv";
        writeToUserSpace( userSpaceDir, fileName, data );
        if ( writeJson )
        {
            data = repeats.toJson();
            fileName = filebase + ".json";
            writeToUserSpace( userSpaceDir, fileName, data );
        }
    }


    /**
     * Creates the folder when needed and returns silently if mkdirs fails. An existing file with
     * the same name is overwritten.
     */
    private void writeToUserSpace( File userSpaceDir, String fileName, String data )
    {
        if ( userSpaceDir.isDirectory() == false )
        {
            if ( userSpaceDir.mkdirs() == false )
            {
                return;
            }
        }
        BufferedWriter bw = null;
        File file = new File( userSpaceDir, fileName );
        try
        {
            bw = new BufferedWriter( new FileWriter( file ) );
            bw.write( data );
        } catch( IOException e )
        {
            e.printStackTrace();
        }
        finally
        {
            if ( bw != null )
            {
                try
                {
                    bw.close();
                } catch( IOException e )
                {
                }
            }
        }
    }

    /**
     * Reads the whole file, then rebuilds a Repeats from the JSON shape {time, repeats:[{repeat,
     * intervals:[{interval, fast, moderate, slow}]}]}. A missing key throws JSONException, and the
     * file is dropped.
     */
    private Repeats loadFile( String name )
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream( 1024 );
        FileInputStream is = null;
        try
        {
            is = application.openFileInput( name );
            byte buf[] = new byte[1024];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ( ( n = is.read( buf ) ) > 0 )
            {
                os.write( buf, 0, n );
            }
        } catch( IOException iOException )
        {
            iOException.printStackTrace();
            // A read failure returns null but keeps the file, unlike a parse failure below.
            return null;
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close();
                } catch( IOException iOException )
                {
                }
            }
        }
        String json = os.toString();
        try
        {
            JSONObject jsonObject = new JSONObject( json );
            Repeats ret = new Repeats( jsonObject.getLong( "time" ) );
            JSONArray jsonRepeats = jsonObject.getJSONArray( "repeats" );
            for( int i = 0; i < jsonRepeats.length(); i++ )
            {
                JSONObject jsonRepeat = jsonRepeats.getJSONObject( i );
                Repeat repeat = new Repeat( jsonRepeat.getInt( "repeat" ) );
                JSONArray jsonIntervals = jsonRepeat.getJSONArray( "intervals" );
                for( int k = 0; k < jsonIntervals.length(); k++ )
                {
                    JSONObject jsonInterval = jsonIntervals.getJSONObject( k );
                    Interval interval = new Interval( jsonInterval.getInt( "interval" ) );
                    // Speeds are stored as doubles in the JSON and narrowed to float fields here.
                    interval.fastSpeed = ( float ) jsonInterval.getDouble( "fast" );
                    interval.moderateSpeed = ( float ) jsonInterval.getDouble( "moderate" );
                    interval.slowSpeed = ( float ) jsonInterval.getDouble( "slow" );
                    repeat.add( interval );
                }
                ret.add( repeat );
            }
            return ret;
        } catch( JSONException e )
        {
            // unreadable session files are dropped
            e.printStackTrace();
            application.deleteFile( name );
            return null;
        }
    }


    /**
     * Uses the same chunked read as loadFile but returns the raw text instead of parsing it.
     */
    private String readFile( String name )
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream( 1024 );
        FileInputStream is = null;
        try
        {
            is = application.openFileInput( name );
            byte buf[] = new byte[1024];
            int n;
            while ( ( n = is.read( buf ) ) > 0 )
            {
                os.write( buf, 0, n );
            }
        } catch( IOException iOException )
        {
            iOException.printStackTrace();
            return null;
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close();
                } catch( IOException iOException )
                {
                }
            }
        }
        return os.toString();
    }


    /**
     * True only if at least one repeat holds at least one interval. For example, three repeats
     * with 0, 0 and 2 intervals give true.
     */
    private boolean containsData( Repeats repeats )
    {
        if ( repeats == null )
        {
            return false;
        }
        List<Repeat> repeatList = repeats.getRepeats();
        if ( repeatList.size() == 0 )
        {
            return false;
        }
        boolean ret = false;
        for( Repeat repeat : repeatList )
        {
            if ( repeat.getIntervals().size() > 0 )
            {
                ret = true;
            }
        }
        return ret;
    }


    // keeps only the newest maxSessions session and gpx files
    private void cleanUp()
    {
        // The same limit applies separately to session files and to GPX files, so up to
        // maxSessions of each kind are kept.
        int maxSessions = application.getMaxStoredSessions();
        String filenameList[] = application.fileList();
        // Descending name order puts the newest files first, so the counter reaches the limit only
        // on older files.
        Arrays.sort( filenameList, new Comparator<String>()
        {
            @Override
            public int compare( String o1, String o2 )
            {
                return o2.compareTo( o1 );
            }
        } );
        int n = 0;
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( filenameList[i].startsWith( SESSION_FILE_PREFIX ) )
            {
                // With maxSessions 3 and five session files, counter values 0 to 2 are kept and 3
                // and 4 are deleted. A limit of 0 or less deletes every session file.
                if ( n >= maxSessions )
                {
                    application.deleteFile( filenameList[i] );
                }
                n++;
            }
        }
        n = 0;
        for( int i = 0; i < filenameList.length; i++ )
        {
            if ( filenameList[i].startsWith( GPX_FILE_PREFIX ) )
            {
                if ( n >= maxSessions )
                {
                    application.deleteFile( filenameList[i] );
                }
                n++;
            }
        }
    }


    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    public static boolean hasExternalStorageState()
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            return true;
        }
        return false;
    }
}
