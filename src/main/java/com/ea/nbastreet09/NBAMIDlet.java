/*
 * Runs the application lifecycle. The first startApp initialises MathUtil, builds the GameCanvas,
 * shows it and starts it; later startApp calls only show the canvas again and resume it. pauseApp
 * and destroyApp pass through to the canvas. showError either puts up a blocking error alert whose
 * dismissal ends the application, or ends it at once for code 0.
 */
package com.ea.nbastreet09;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MathUtil;

public class NBAMIDlet extends MIDlet implements CommandListener
{
	private GameCanvas		canvas;

    public String errorText = "no error string set";		//a generic text string set to the reason an error may have occured
	private Display			display;
    public Alert errorAlert;
    
    public void startApp ()
    {
        // A null display marks the very first start, so MathUtil.init runs once, ahead of creating
        // the canvas.
        if( display == null )
        {
        	MathUtil.init();
        	
            display = Display.getDisplay( this );
            
            canvas = new GameCanvas( this, display );
            
            display.setCurrent( canvas );
            
            canvas.start();
        }
        else if( canvas != null )
        {
            // Reached when resuming after a pause; once destroyApp has cleared canvas, neither
            // branch runs.
            display = Display.getDisplay( this );
            display.setCurrent( canvas );
            
            GameCanvas.resume();
        }
    }

    public void pauseApp()
    {
    	if( canvas != null )
    	{
    		GameCanvas.pause();
    	}
    }

    public void destroyApp( boolean unconditional )
    {
        if( canvas != null )
        {
        	canvas.release();
        	canvas = null;
        }
        
        notifyDestroyed();
    }
    
    public final void showError(int error)
	{
		if(error != 0)
		{
	        // The Alert.FOREVER timeout keeps the alert up until the user dismisses it, and
	        // commandAction turns that dismissal into destroyApp.
	        errorAlert = new Alert( "Error (" + error + ")", "Reboot your handset then restart the game. Error:" + error + " " + errorText, null, AlertType.ERROR );
	        errorAlert.setTimeout(Alert.FOREVER);
	        errorAlert.setCommandListener(this);
	        display.setCurrent( errorAlert );
		}
		else
		{
			this.destroyApp(false);
		}
	}

	public void commandAction( Command c, Displayable d )
    {
        // Only the dismiss command of the current error alert ends the application; other commands
        // are ignored.
        if ((d == errorAlert) && (c == Alert.DISMISS_COMMAND))
        {
            this.destroyApp(false);
        }
    }
}
