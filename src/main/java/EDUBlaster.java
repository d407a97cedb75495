/*
 * Runs the game as a MIDlet. startApp loads two record-store maps, builds the GameScreen canvas,
 * applies the saved level, repeat and sound options, and starts the canvas; destroyApp writes the
 * handle, password and options back and shuts the canvas down. When the canvas calls
 * startTheScoreUpload, a form collects a handle and password. Send shows a progress form and
 * starts run on a new thread, which builds a coded query string, posts the score and screen
 * details over HTTP and shows the server's reply in an alert. The connection, streams, forms and
 * the aborted flag are shared between that thread and commandAction, so Cancel can close the
 * streams and silence the error alert. Every dismiss or cancel path clears the canvas's upload
 * flag and resumes its music before showing the canvas again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the command listener for every form and alert it builds, and as the Runnable for the
 * upload thread.
 */
public class EDUBlaster extends MIDlet implements CommandListener,Runnable{

    private Display display;
    private GameScreen canvas;

    // These variables are used for score-submission
    private TextField handleField;
    private Form uploadForm;
    private Command sendCommand;
    private Form progressForm;
    private StringItem progressText;
    private Command cancelProgressCommand;
    private Command cancelUploadCommand;
    /**
     * Shared with the Cancel handler, which closes these from the UI thread to interrupt a running
     * upload; run also closes any that are left over before opening new ones.
     */
    private HttpConnection connection = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Captured by startTheScoreUpload and read by run when it builds the request.
     */
    private int score;
    /**
     * Set by Cancel on the progress form so that the failure this causes in run shows no alert;
     * run resets it to false when it finishes.
     */
    private boolean aborted = false;

    // Persistent settings are kept in these record-store backed maps
    private PersistentMap userStore;
    private PersistentMap gameStore;

    // Commands for ending the app and for dismissing the upload alerts
    private Command doneCommand = new Command("Done", Command.EXIT, 1);
    /**
     * Same label and type as doneCommand but a separate object; commandAction compares by
     * reference, so this one returns to the canvas while doneCommand exits.
     */
    private Command dismissCommand = new Command("Done", Command.EXIT, 1);

    /**
     * Values entered this session: set when Send is pressed, preferred over the stored values when
     * the upload form is rebuilt, and written to the stores in destroyApp.
     */
    private String handle = null;
    private String password = null;
    private TextField passwordField;
    private Thread uploadThread;


    public EDUBlaster() {
    }

    public void startApp() {
		display = Display.getDisplay(this);

		// load the usernames file
        try {
            // Opened as shared, so any suite may access it; it holds the handle under PHDUser,
            // while gameStore below is private and holds the options and password.
            userStore = new PersistentMap("PHDGaming", true);
		}
		catch(RecordStoreException rse) {
			// On failure the exception text is shown with Done, which exits, and startApp stops
			// here, so no canvas is built.
			Form form = new Form("Exception");
			StringItem item = new StringItem(null, rse.toString());
			form.append(item);
			form.addCommand(doneCommand);
			display.setCurrent(form);
			form.setCommandListener(this);
            return;
		}

		// load game storage
        try {
            gameStore = new PersistentMap("EDUBlaster", false);
		}
		catch(RecordStoreException rse) {
			Form form = new Form("Exception");
			StringItem item = new StringItem(null, rse.toString());
			form.append(item);
			form.addCommand(doneCommand);
			display.setCurrent(form);
			form.setCommandListener(this);
            return;
		}

        // Allocate the GameScreen canvas
        if(canvas == null) {
            // Created only when absent, so a repeated startApp reuses the existing canvas.
            try { canvas = new GameScreen(this); }
            catch(IOException e){System.out.println(e);}
        }
        // Exceptions are ignored, so a device that rejects full-screen mode still shows the
        // canvas.
        try { canvas.setFullScreenMode(true); }
        catch(Exception e) {}
        display.setCurrent(canvas);

        // Load stored options
        try {
            // All three options share one try. A missing key leaves the canvas default, but a
            // value that Byte.parseByte rejects skips that option and every one after it; for
            // example, a bad level leaves repeat and sound unset.
            String level = gameStore.getValue("EDULevel");
            String repeat = gameStore.getValue("EDURepeat");
            String sound = gameStore.getValue("EDUSound");

            if (level != null) {canvas.selectedLevel = Byte.parseByte(level);}
            if (repeat != null) {canvas.repeatOption = Byte.parseByte(repeat);}
            if (sound != null) {canvas.soundOption = Byte.parseByte(sound);}
        }
        catch(Exception e){}

        // Hand control over to the canvas
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The handle is written only when it was entered this session; otherwise the loaded value
        // is saved back unchanged.
        if (handle != null) {userStore.setValue("PHDUser", handle);}
        try {
            if (userStore != null) {userStore.save();}
        }
        catch(RecordStoreException rse) {}

	    // Store options for the next session
        if (canvas != null) {
            // Saved as decimal strings so that startApp can read them back with Byte.parseByte.
            gameStore.setValue("EDULevel", Integer.toString(canvas.selectedLevel));
            gameStore.setValue("EDURepeat", Integer.toString(canvas.repeatOption));
            gameStore.setValue("EDUSound", Integer.toString(canvas.soundOption));
            if(password != null) {
                gameStore.setValue("EDUPassword", password);
            }
        }
        try {
            if (gameStore != null) {gameStore.save();}
        }
        catch(RecordStoreException rse) {}

        if(canvas != null) {
            canvas.shutdown();
            canvas = null;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if(c == sendCommand) {
            // The progress form and its Cancel command are built lazily and reused until a cancel
            // or a finished upload sets them to null.
            if(progressForm == null) {
                if(cancelProgressCommand == null) {cancelProgressCommand = new Command("Cancel", Command.EXIT, 0);}
                progressForm = new Form("Submission progress");
                progressText = new StringItem(null, null);
                progressForm.append(progressText);
                progressForm.addCommand(cancelProgressCommand);
                progressForm.setCommandListener(this);
            }
            display.setCurrent(progressForm);

            // First, store the login information
            handle = handleField.getString();
            password = passwordField.getString();

            // Launch the upload thread
            uploadThread = new Thread(this);
            uploadThread.start();
        }
        else if(c == cancelProgressCommand) {
            try {
                // Dropping the forms and commands makes the next startTheScoreUpload build fresh
                // ones filled with the current handle.
                sendCommand = null;
                cancelUploadCommand = null;
                cancelProgressCommand = null;
                uploadForm = null;
                progressForm = null;

                // Closing the streams and connection makes the blocked call in run throw; aborted
                // is set so that run shows no error alert for that failure.
                if (inputStream != null) {inputStream.close();}
                if (outputStream != null) {outputStream.close();}
                if (connection != null) {connection.close();}
                aborted = true;
            }
            catch (Exception e) {}

            canvas.clearUploadFlag();
            canvas.resumeMusic();
            display.setCurrent(canvas);
        }
        else if(c == cancelUploadCommand) {
            sendCommand = null;
            cancelUploadCommand = null;
            uploadForm = null;

            canvas.clearUploadFlag();
            canvas.resumeMusic();
            display.setCurrent(canvas);
        }
        else if(c == doneCommand) {
            // Used only by the exception forms from startApp; it saves both stores and ends the
            // MIDlet.
            try {
                destroyApp(false);
                notifyDestroyed();
                canvas = null;
            }
            catch(Exception e) {}
        }
        else if(c == dismissCommand) {
            try {
                canvas.clearUploadFlag();
                canvas.resumeMusic();
                display.setCurrent(canvas);
            }
            catch(Exception e) {}
        }
    }

    public void startTheScoreUpload(int score) {
        this.score = score;
        // An existing form is reused as it is, keeping whatever the user typed; it is rebuilt only
        // after a cancel or a finished upload.
        if(uploadForm == null) {
            uploadForm = new Form("Upload Score");

            // If no handle was entered this session,
            // use the stored handle and password
            if (handle == null) {
                // With no handle entered this session, the fields are prefilled from the stores:
                // the handle from the shared one, the password from the private one. A null from
                // getValue leaves the field empty.
                handleField = new TextField("Handle", userStore.getValue("PHDUser"), 50, TextField.ANY);
                passwordField = new TextField("Password", gameStore.getValue("EDUPassword"), 20, TextField.ANY);
            }
            else {
                handleField = new TextField("Handle", handle, 50, TextField.ANY);
                passwordField = new TextField("Password", password, 20, TextField.ANY);
            }
            uploadForm.append(handleField);
            uploadForm.append(passwordField);
            if(sendCommand == null) sendCommand = new Command("Send", Command.SCREEN, 0);
            if(cancelUploadCommand == null) cancelUploadCommand = new Command("Cancel", Command.SCREEN, 10);
            uploadForm.addCommand(cancelUploadCommand);
            uploadForm.addCommand(sendCommand);
            uploadForm.setCommandListener(this);
        }
        if (display.getCurrent() != uploadForm) {display.setCurrent(uploadForm);}
    }

    // Synchronized, so that an upload sent after a cancel waits for the one still closing, and the
    // two never share the connection and streams.
    public synchronized void run() {
        // Both values are uppercased first, so any letters in the coded string and the form body
        // are upper-case.
        String handle = handleField.getString().toUpperCase();
        String password = passwordField.getString().toUpperCase();

        String response = "";
        int r = 0;
        long c = 0;
        String handleCode = "";
        String timestamp = "";

        Random ran = new Random();
        try {
            // Closes anything left over from an earlier, cancelled upload before the shared fields
            // are reused.
            if (inputStream != null) {inputStream.close();}
            if (outputStream != null) {outputStream.close();}
            if (connection != null) {connection.close();}
        }
        catch (Exception e) {}

        try {
            // Draws until r is at least 200; taking the absolute value of a remainder by 5000 puts
            // r in the range 200 to 4999.
            while (r < 200) {
                r = ran.nextInt() % 5000;
                if (r < 0) {r *= -1;}
            }
            // Each handle character adds its code, (i+3)%7, the literal c919 and i%5; for example,
            // 'A' at i=0 gives 653c9190.
            for (int i = 0; i < handle.length(); i++) {
                char h = handle.charAt(i);
                handleCode = handleCode + (int)h + ((i+3)%7) + "c919" + i%5;
            }

            // With r=1000 and score=50, c = 454 + 1363*3 = 4543.
            c = 454 + (r + 313 + score) * 3;
            timestamp += handleCode + "c919c5245";

            // Follows the same pattern for the password, using (i+2)%6, c918 and (i+1)%4; for
            // example, 'B' at i=0 gives 662c9181.
            for (int i = 0; i < password.length(); i++) {
                char h = password.charAt(i);
                timestamp = timestamp + (int)h + ((i+2)%6) + "c918"+ ((i+1)%4);
            }

           // Both c and the r it was derived from are appended, so they are sent together.
           timestamp = timestamp + "c919c5245" + c + "c919c918c" + r;
           progressText.setText("Sending...");
           connection = (HttpConnection) Connector.open("http://www.scores.example/games/EDUBlaster/submit_score.cfm?V=3&timestamp=" + timestamp);
           connection.setRequestMethod(HttpConnection.POST);

            // The handle is URL-encoded as the form type asks: each of its UTF-8 bytes other than
            // A-Z and 0-9 is sent as %XX.
            String formHandle = "";
            byte[] handleBytes = handle.getBytes("UTF-8");
            for (int i = 0; i < handleBytes.length; i++) {
                // Masking with 0xff turns the signed byte into 0-255. Adding 0x100 before
                // toHexString forces three hex digits, so the substring keeps exactly two; for
                // example, a space gives 120 and becomes %20.
                int b = handleBytes[i] & 0xff;
                if ((b >= '0' && b <= '9') || (b >= 'A' && b <= 'Z')) {formHandle += (char)b;}
                else {formHandle += "%" + Integer.toHexString(0x100 + b).substring(1).toUpperCase();}
            }
            String form = "Handle=" + formHandle + "&score=" + score + "&screenHeight=" + canvas.screenHeight +
                    "&screenWidth=" + canvas.screenWidth + "&supportsMixing=" + GameScreen.getMixingProperty();

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = form.getBytes();
            // Content-Length is the byte length of the encoded body, not its character count.
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));

            outputStream = connection.openOutputStream();
            outputStream.write(body);

            progressText.setText("Getting Submission Result (this may take a minute)....");
            // Any status other than 200 becomes an IOException, so it takes the same error path as
            // a network failure.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {throw new IOException();}

            inputStream = connection.openInputStream();
            int ch;

            // Each byte is appended as one char, so the reply is read as single-byte text.
            while ((ch = inputStream.read()) != -1) {
                response = response + (char)ch;
            }
        }
        catch (Exception e) {
            // If Cancel set aborted, the failure it caused stays silent; otherwise an alert with
            // dismissCommand is shown and the method returns, leaving aborted false as it already
            // was.
            if(!aborted) {
                Alert alert = new Alert("Sorry", "Something went wrong and score could not be uploaded. Please try again later (it is usually the cell phone connection at the moment), or contact support@scores.example for help.", null, null);
                alert.setTimeout(Alert.FOREVER);
                alert.setCommandListener(this);
                alert.addCommand(dismissCommand);
                Display.getDisplay(this).setCurrent(alert);
                return;
            }
        }
        finally {
            try {
                if (inputStream != null) {inputStream.close();}
                if (outputStream != null) {outputStream.close();}
                if (connection != null) {connection.close();}
            }
            catch (Exception e) {}
        }
        // Reached after a successful read or after a failure caused by Cancel; only the first case
        // clears the forms and shows the reply.
        if(!aborted) {
            try {
                sendCommand = null;
                cancelUploadCommand = null;
                cancelProgressCommand = null;
                uploadForm = null;
                progressForm = null;

                if(!aborted) {
                    Alert alert = new Alert("Submission Result", response, null, null);
                    alert.setTimeout(Alert.FOREVER);
                    alert.setCommandListener(this);
                    alert.addCommand(dismissCommand);
                    Display.getDisplay(this).setCurrent(alert);
                }
            }
            catch (Exception e2) {}
        }
        // Reset so that the next upload starts with aborted false.
        aborted = false;
    }
}
