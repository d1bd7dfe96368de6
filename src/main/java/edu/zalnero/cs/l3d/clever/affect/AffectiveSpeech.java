/*
 * Runs a spoken photo-album session against a web server. It fetches the client name, question and
 * photo count over HTTP. Then, for each photo, it opens a page in the desktop browser, asks the
 * question through a JSAPI synthesizer, listens with a Sphinx recognizer and reports the answer by
 * loading another page. Server replies are plain text whose fields are separated by "<br>". Each
 * spoken line waits for an empty queue before the next step, so prompts and recording happen
 * strictly in turn.
 */
package edu.zalnero.cs.l3d.clever.affect;

import com.Ostermiller.util.Browser;

import edu.cmu.sphinx.frontend.util.Microphone;
import edu.cmu.sphinx.recognizer.Recognizer;
import edu.cmu.sphinx.result.Result;
import edu.cmu.sphinx.util.props.ConfigurationManager;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.speech.AudioException;
import javax.speech.Central;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineStateError;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

public class AffectiveSpeech {

    /**
     * WIN_ID and MAC_ID are matched against the start of the lowercased os.name in osPlatform, and
     * are also returned as its result.
     */
    private static final String WIN_ID = "windows";
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";
    private static final String MAC_ID = "mac";
    /**
     * The buffer size that the audio system uses for playing.
     */
    private static final int EXTERNAL_BUFFER_SIZE = 128000;  // 128Kb


    /**
     * Builds the text printed to stderr when Central.createSynthesizer returns null; the two
     * directory paths come from the user.home and java.home system properties read at call time.
     */
    private static String noSynthesizerMessage() {
        String message = "No synthesizer created.  This may be the result of any\n" +
                "number of problems.  It's typically due to a missing\n" +
                "\"speech.properties\" file that should be at either of\n" +
                "these locations: \n\n";
        message += "user.home    : " + System.getProperty("user.home") + "\n";
        message += "java.home/lib: " +
                System.getProperty("java.home") + File.separator + "lib\n\n" +
                "Another cause of this problem might be corrupt or missing\n" +
                "voice jar files in the freetts lib directory.  This problem\n" +
                "also sometimes arises when the freetts.jar file is corrupt\n" +
                "or missing.  Sorry about that.  Please check for these\n" +
                "various conditions and then try again.\n";
        return message;
    }

    // prints all available synthesizers and their voices
    public static void listAllVoices(String modeName) {
        System.out.println();
        System.out.println("All " + modeName +
                " Mode JSAPI Synthesizers and Voices:");
        // Null engine name, running flag and voice in a JSAPI mode descriptor match any value, so
        // this lists every US-locale synthesizer in the given mode.
        SynthesizerModeDesc required = new SynthesizerModeDesc(
                null,                // engine name
                modeName,            // mode name
                Locale.US,                // locale
                null,                // running
                null);               // voice
        EngineList engineList = Central.availableSynthesizers(required);
        for (int i = 0; i < engineList.size(); ++i) {
            SynthesizerModeDesc desc =
                    (SynthesizerModeDesc) engineList.get(i);
            System.out.println("    " + desc.getEngineName() +
                    " (mode=" + desc.getModeName() +
                    ", locale=" + desc.getLocale() + "):");
            Voice[] voices = desc.getVoices();
            for (int j = 0; j < voices.length; ++j) {
                System.out.println("        " + voices[j].getName());
            }
        }
    }

    /**
     * With no arguments it prints usage. With only a server URL it lists the albums and returns.
     * With a URL and an album it runs the full session.
     */
    public static void main(String args[]) throws IOException {

        if (args.length > 0) {

            // from command line arguments
            String baseURL = args[0];
            if (args.length <= 1) {
                System.out.println("\nYou must specify an album. ");
                System.out.println("Currently available albums:");
                // listAlbums exits the JVM on any fetch or URL error, so data is never null here.
                String[] data = listAlbums(baseURL);
                for (int i = 0; i < data.length; i++) {
                    System.out.print("    \"");
                    System.out.print(data[i]);
                    System.out.println("\"");
                }
                return;
            }

            String album = args[1];


            //-------------------------
            // get client and qustion
            //-------------------------

            // get client
            String[] data = getClient(baseURL, album);
            // Only the first "<br>"-separated field of each reply is used; the literal default is
            // kept when the array is null or empty.
            String clientName = "Nobody";
            if ((data != null) && (data.length > 0)) {
                clientName = data[0];
            }

            // get question
            data = getQuestion(baseURL, album);
            String question = "Do you like this picture?";
            if ((data != null) && (data.length > 0)) {
                question = data[0];
            }

            // get number of photos
            data = countPhotos(baseURL, album);
            int numPhotos = 0;
            if ((data != null) && (data.length > 0)) {
                // parseInt sits outside the try below, so a non-numeric first field throws
                // NumberFormatException out of main. A count of zero or less skips the photo loop
                // entirely.
                numPhotos = Integer.parseInt(data[0]);
            }


            // init Browser
            Browser.init();


            //-------------------------
            // setup voice recognizer
            //-------------------------
            // getResource finds config.xml relative to this class's package.
            URL configURL = AffectiveSpeech.class.getResource("config.xml");


            System.out.println("Setting up Synthesizer...");
            // Passing null skips the argument override in selectVoice, so the built-in voice name
            // is always used here.
            String voiceName = selectVoice(null);

            try {
                // setup text to speach
                Synthesizer synthesizer = setUpSynthesizer(voiceName);

                System.out.println("Loading...");
                // playSound resolves the name against the working directory and blocks until the
                // clip has drained; any failure ends the JVM with status 1.
                playSound("single.wav");

                synthesizer.speakPlainText("Hello, " + clientName, null);
                synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);


                // config voice recognizer
                ConfigurationManager cm;
                // The recognizer is allocated once before the loop and reused for every photo's
                // answer.
                cm = new ConfigurationManager(configURL);

                /* allocate the resource necessary for the recognizer */
                Recognizer recognizer = (Recognizer) cm.lookup("recognizer");
                Microphone microphone = (Microphone) cm.lookup("microphone");
                recognizer.allocate();

                // photo loop
                for (int i = 0; i < numPhotos; i++) {

                    // Resetting reply and r on each pass keeps an unheard answer from reusing the
                    // previous photo's result.
                    String reply = "";
                    Result r = null;

                    //-------------------------
                    // show picture
                    //-------------------------
                    showPhoto(baseURL, album, i);


                    //-------------------------
                    // ask question
                    //-------------------------

                    // Speak the question
                    if ((i % 2) == 0) {
                        // personalized question
                        synthesizer.speakPlainText("So, " + clientName + ", " + question, null);
                        // Even indices (0, 2, 4, …) get the personalized wording, odd ones the
                        // generic wording. Waiting here, before the microphone starts below, keeps
                        // the spoken question out of the recorded answer.
                        synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);
                    } else {
                        // generic question
                        synthesizer.speakPlainText("How about this one? " + question, null);
                        synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);
                    }


                    //-------------------------
                    // recognize answer
                    //-------------------------

                    System.out.println("Start speaking. Press Ctrl-C to quit.\n");

                    // Start recording
                    microphone.clear();
                    // When startRecording fails, the recognizer is released and the JVM exits with
                    // status 1. Otherwise recognize blocks until an utterance ends, and recording
                    // stops after each answer.
                    if (microphone.startRecording()) {
                        r = recognizer.recognize();
                        microphone.stopRecording();

                    } else {
                        System.out.println("Cannot start microphone.");
                        recognizer.deallocate();
                        System.exit(1);
                    }


                    //-------------------------
                    // update scores
                    //-------------------------

                    if (r != null) {

                        // Filler words are dropped, so the text passed to updateScore holds only
                        // the recognized words.
                        String resultText = r.getBestFinalResultNoFiller();
                        reply = "You said: " + resultText;
                        System.out.println(reply + "\n");

                        // speak back results
                        synthesizer.speakPlainText(reply, null);
                        synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);

                        // update scores
                        updateScore(resultText, baseURL, album, i);
                    } else {
                        System.out.println("I can't hear what you said.\n");
                    }
                }

                // This line is queued without waiting. The newsletter page opens, the next
                // sentence is queued behind it, and the single wait below covers both.
                synthesizer.speakPlainText("Thank you, " + clientName + ".", null);

                showNewsLetter(baseURL, album);
                synthesizer.speakPlainText("Here's your newsletter. Yo can print it if you like.", null);
                synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);

                // finishSynthesizer calls System.exit(0), so a completed session ends the program
                // here.
                finishSynthesizer(synthesizer);

            } catch (Exception e) {
                // Any exception from synthesizer setup, recognizer configuration or speaking is
                // printed, and main then returns.
                e.printStackTrace();
            }
        } else {
            System.out.println("\nserverURL not specified\n");
            System.out.println("Usage: start.bat serverURL albumNam");
            System.out.println("e.g., start.bat http://albums.example/demo/albums/index.php\n");

        }
    }

    // get list of albums
    private static String[] listAlbums(String baseURL) {
        // Every fetch helper below follows the same pattern: build the query URL, GET it and split
        // on "<br>". Any exception exits the JVM with status 0 instead of returning null.
        String[] result = null;
        try {
            URL serverURL = new URL(baseURL + "?command=listAlbums");
            String data = httpGet(serverURL);
            result = data.split("<br>");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        return (result);
    }


    // get the name of the client of the album
    private static String[] getClient(String baseURL, String album) {
        String[] result = null;
        try {
            // The album string is appended as the directory parameter exactly as given.
            URL serverURL = new URL(baseURL + "?command=getClient" + "&directory=" + album);
            String data = httpGet(serverURL);
            result = data.split("<br>");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        return (result);
    }


    // get the question
    private static String[] getQuestion(String baseURL, String album) {
        String[] result = null;
        try {
            URL serverURL = new URL(baseURL + "?command=getQuestion" + "&directory=" + album);
            String data = httpGet(serverURL);
            result = data.split("<br>");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        return (result);
    }


    // get the number of photos
    private static String[] countPhotos(String baseURL, String album) {
        String[] result = null;
        try {
            URL serverURL = new URL(baseURL + "?command=countPhotos" + "&directory=" + album);
            String data = httpGet(serverURL);
            result = data.split("<br>");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        return (result);
    }


    // http GET
    public static String httpGet(URL serverURL) throws IOException, ProtocolException {
        // The body is read line by line and concatenated without separators, so a reply "a\nb"
        // becomes "ab". Callers therefore split fields on "<br>", not on newlines. Text is decoded
        // with the platform default charset, and an HTTP error status makes getInputStream throw
        // IOException.
        HttpURLConnection urlConn = (HttpURLConnection) serverURL.openConnection();
        urlConn.setRequestMethod("GET");
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        StringBuffer sb = new StringBuffer();
        while (true) {
            String line = br.readLine();
            if (line == null)
                break;
            sb.append(line);
        }
        br.close();
        urlConn.disconnect();
        return (sb.toString());
    }

    // show newsletter
    private static void showNewsLetter(String baseURL, String album) {
        // An image index of -1 omits the image parameter, giving
        // baseURL?mode=newsletter&directory=album.
        showPage(baseURL, "newsletter", album, null, -1);
    }

    // update photo score
    private static void updateScore(String resultText, String baseURL, String album, int i) {
        // Only the exact lowercase words "yes", "yeah" and "alright" count as positive. Any other
        // text, including an empty result, sends ans=no for photo i.
        if (resultText.equals("yes") || resultText.equals("yeah") || resultText.equals("alright")) {
            System.out.println("Photo score up");
            // The answer is sent with the same image index i that showPhoto showed the photo with.
            showPage(baseURL, "newsletter", album, "yes", i);
        } else {
            System.out.println("Photo score down");
            showPage(baseURL, "newsletter", album, "no", i);
        }
    }

    // show photo
    private static void showPhoto(String baseURL, String album, int i) {
        showPage(baseURL, "newsletter", album, null, i);
    }

    // show page
    private static void showPage(String baseURL, String mode, String album, String ans, int i) {
        // Each part is added only when its argument is present or the index is non-negative. For
        // example, mode "newsletter", album "trip", ans "yes" and i 3 give
        // baseURL?mode=newsletter&directory=trip&ans=yes&image=3.
        String showURL = baseURL +
                ((mode != null) ? ("?mode=" + mode) : "") +
                ((album != null) ? ("&directory=" + album) : "") +
                ((ans != null) ? ("&ans=" + ans) : "") +
                ((i >= 0) ? ("&image=" + i) : "");
        try {
            // A browser failure only prints the stack trace, so the session carries on without the
            // page.
            Browser.displayURL(showURL);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String selectVoice(String[] args) {
        // The Synthesizer mode - general English
        String modeName = "general";

        // Voice name used in demo.
        String voiceName = "kevin16";

        listAllVoices(modeName);
        // A non-empty argument array overrides the default voice with its first element; null or
        // empty keeps the default.
        if (args != null) {
            voiceName = (args.length > 0) ? args[0] : voiceName;
        }
        System.out.println();
        System.out.println("Using voice: " + voiceName);
        return (voiceName);
    }

    private static void finishSynthesizer(Synthesizer synthesizer)
            throws EngineException, EngineStateError {
        // Clean up and leave.
        synthesizer.deallocate();
        // The JVM exits with status 0 right after the engine is released, so no caller code runs
        // after this method.
        System.exit(0);
    }

    private static Synthesizer setUpSynthesizer(String voiceName)
            throws EngineException, EngineStateError,
            AudioException, PropertyVetoException {

        // This uses the same filter as listAllVoices, so any engine name is accepted for
        // general-mode US English.
        SynthesizerModeDesc desc =
                new SynthesizerModeDesc(
                        null,       // engine name
                        "general",  // mode name
                        Locale.US,  // locale
                        null,       // running
                        null);      // voice

        // Create a Synthesizer
        Synthesizer synthesizer = Central.createSynthesizer(desc);
        if (synthesizer == null) {
            System.err.println(noSynthesizerMessage());
            System.exit(1);
        }

        // Get it ready to speak
        synthesizer.allocate();
        // The engine is allocated and resumed here, before the first speakPlainText call in main.
        synthesizer.resume();
        // The mode descriptor is re-read from the allocated engine, so getVoices reflects the
        // voices that engine actually offers.
        desc = (SynthesizerModeDesc) synthesizer.getEngineModeDesc();
        // Choose the voice.
        Voice[] voices = desc.getVoices();
        Voice voice = null;
        // Linear search with a case-sensitive exact name match; the first match wins, and no match
        // prints an error and exits with status 1.
        for (int i = 0; i < voices.length; i++) {
            if (voices[i].getName().equals(voiceName)) {
                voice = voices[i];
                break;
            }
        }
        if (voice == null) {
            System.err.println(
                    "Synthesizer does not have a voice named "
                            + voiceName + ".");
            System.exit(1);
        }
        synthesizer.getSynthesizerProperties().setVoice(voice);
        return synthesizer;
    }

    /**
     * Play a given audio file.
     *
     * @param filename Name of the audio file.
     */
    private static void playSound(
            String filename) {
        try {

            File soundFile = new File(filename);
            AudioInputStream audioInputStream =
                    AudioSystem.getAudioInputStream(soundFile);

            AudioFormat audioFormat = audioInputStream.getFormat();
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(audioFormat);

            line.start();

            int nBytesRead = 0;
            // Audio is copied in chunks of up to EXTERNAL_BUFFER_SIZE bytes. read returns -1 at
            // end of stream, which ends the loop without a write.
            byte[] abData = new byte[EXTERNAL_BUFFER_SIZE];
            while (nBytesRead != -1) {
                nBytesRead = audioInputStream.read(abData, 0, abData.length);
                if (nBytesRead >= 0) {
                    line.write(abData, 0, nBytesRead);
                }
            }

            // drain blocks until all written data has been played. Closing without it could cut
            // off the end of the clip.
            line.drain();
            line.close();
            audioInputStream.close();

            return;

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Starts the command array as a separate process without waiting for it or reading its output;
     * a launch failure is only printed.
     */
    private static void execute(String[] cmd) {
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static String osPlatform() {
        String result = "";
        // The name is lowercased before prefix matching. For example, "Windows 10" becomes
        // "windows 10" and yields "windows", "Mac OS X" yields "mac", and "Linux" yields "other".
        String os = System.getProperty("os.name").toLowerCase();
        // Prints the OS name and Java version on every call.
        System.out.print(os);
        System.out.println("; Java Version: " + System.getProperty("java.version"));
        if (os != null) {
            if (os.startsWith(WIN_ID))
                result = WIN_ID;
            else if (os.startsWith(MAC_ID))
                result = MAC_ID;
            else
                result = "other";
        }
        return (result);
    }
}
