/*
 * Hosts the whole UI in one Activity whose id-1 FrameLayout holds a static stack of Screen
 * objects, each new view hiding the one beneath, while lifecycle callbacks move every screen
 * through numbered levels so their own hooks follow the activity's. The base InputScreen shows a
 * PagerHost over two shared Page objects. Keys go to a dialog fragment if one is found, else to
 * the top screen; below API 19 touches keep the window fullscreen, and a swipe down from the
 * header reveals the status bar. Static state holds the resumed activity, dialogs queued meanwhile
 * and a wait overlay; activity results, permission answers and USB and connectivity broadcasts are
 * routed to AppState.
 */
package com.DorteNex.cloud;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class Application extends Activity
{
  /**
   * Dialogs requested while no activity is resumed wait here; onResume shows them in request order
   * once currentActivity is set again.
   */
  private static final ArrayList<DialogFragment> pendingDialogs = new ArrayList<DialogFragment>();
  /**
   * Set in onResume and cleared in onPause, so it is non-null only while an instance is in the
   * foreground; showOrQueueDialog and applyImmersiveMode test it.
   */
  private static Activity currentActivity;
  private static boolean isFirstResume = true;
  /**
   * The single wait overlay shared by all instances; null means none is shown, which lets
   * showWaitOverlay and hideWaitOverlay avoid adding or removing it twice.
   */
  private static View waitOverlay;

  /**
   * Style resource of the theme last applied; resource ids are never 0, so the first applyTheme
   * call always takes the recreate branch.
   */
  private int  appliedTheme = 0;
  /**
   * Result of the request-code-2 activity, kept by onActivityResult until onResume hands it to
   * pendingCallback.
   */
  private int  resultCode;
  private Intent resultData;
  /**
   * Set by startActivityWithCallback and cleared after onResume invokes it once; onActivityResult
   * stores request-2 results only while this is set.
   */
  private ResultCallback pendingCallback = null;
  /**
   * Set in onStart so the first onResume after a start runs AppState.onAppStart instead of
   * AppState.flushPending.
   */
  private boolean justStarted = false;
  private boolean hasWindowFocus = false;
  private float touchDownX;
  /**
   * Y of the touch that began a possible header swipe; -1 means no swipe is being tracked.
   */
  private float touchDownY = -1;
  /**
   * Height of the header logo in pixels, measured on the first touch after layout; -1 until known.
   */
  private float headerHeight = -1;
  /**
   * Values of AppState.debugEnabled, showKeys and coloredKeys as last seen by applyTheme, used to
   * detect a change.
   */
  private boolean themeFlagK, themeFlagL, themeFlagO;
	
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState( outState );
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult(requestCode, resultCode, data);
    String rcode = null;
    try
    {
      // Request 1 is the scanner started by startScan: its "data" extra is a list of maps, and
      // every non-null "VALUE" entry is joined in order, so entries "12", null and "34" give
      // "1234".
      if( requestCode==1 && data!=null )
      {
        ArrayList<HashMap<String, String>> list=(ArrayList<HashMap<String, String>>)(data.getExtras().getSerializable("data"));
        for( int x=0; x<list.size(); x++ )
          {
          String val = list.get(x).get( "VALUE" );
          if( val != null )
            {
            if( rcode==null )
              rcode = val;
            else
              rcode += val;
            }
          }
      }
      else if( requestCode==2 && pendingCallback != null )
        {
        // Request 2 comes from startActivityWithCallback; the result is only stored here, because
        // onResume, which follows, is where the callback runs.
        this.resultCode = resultCode;
        resultData = data;
        }
    }
    catch( Exception e ){}
    // Set only when at least one value was found, so an empty or failed scan leaves any earlier
    // pending message in place.
    if( rcode != null ) AppState.pendingMessage = rcode;
  }

  /**
   * Root layout of the activity: whenever a child gives up focus it first hides the soft keyboard
   * if the input method is active, so the keyboard does not stay up after an edit field loses
   * focus.
   */
  private static final class KeyboardLayout extends FrameLayout
  {
    KeyboardLayout(Context context)
    {
      super(context);
    }

    @Override
    public void clearChildFocus(View child)
    {
      if( child!=null)
        {
        InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if( inputManager.isActive() )
          inputManager.hideSoftInputFromWindow(child.getWindowToken(), 0);
        }
      super.clearChildFocus(child);
    }
  }

  /**
   * Second pager page: a grid of buttons whose ids are forwarded as key codes to AppState.screen,
   * plus header controls that return to the first page or open help.
   */
  static final class MainPage extends Page implements View.OnClickListener
  {
    @Override
    final View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      try
      {
        View ret = inflater.inflate( R.layout.app_page2, container, false );

        ret.findViewById( R.id.printer_options ).setOnClickListener( this );
        ret.findViewById( R.id.settingsbut ).setOnClickListener( this );
        ret.findViewById( R.id.day_close ).setOnClickListener( this );
        ret.findViewById( R.id.cur_prot ).setOnClickListener( this );
        ret.findViewById( R.id.sent_prot ).setOnClickListener( this );
        ret.findViewById( R.id.tosend_prot ).setOnClickListener( this );
        ret.findViewById( R.id.terminal_options ).setOnClickListener( this );
        ret.findViewById( R.id.header_btn_go ).setOnClickListener( new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
            {
            // The page view sits directly in the pager, so its parent is the PagerHost that is
            // switched back to page 0.
            PagerHost pager = (PagerHost)getView().getParent();
            if( pager != null )
              pager.setCurrentItem( 0 );
            }
        });
        ret.findViewById( R.id.header_logo ).setOnLongClickListener( new View.OnLongClickListener()
        {
          @Override
          public boolean onLongClick( View v )
            {
            AppState.toggleMode();
            return false;
            }
        });
        ret.findViewById( R.id.header_logo ).setOnClickListener( new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            try
              {
              // Constructs the help dialog from the current header text; the header button below
              // passes the main-service help page as well.
              new HelpDialogFragment( ((TextView)getView().findViewById( R.id.header_txt )).getText() );
              }
            catch( Exception e )
              {
              MessageDialog.showError( e );
              }
            }
        });
        ret.findViewById( R.id.header_btn ).setOnClickListener( new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
          try
            {
            new HelpDialogFragment( HelpDialogFragment.HelpPage.MAIN_SERVICE, ((TextView)getView().findViewById( R.id.header_txt )).getText() );
            }
          catch( Exception e )
            {
            MessageDialog.showError( e );
            }
          }
        });

    	// Visibility is set at creation from AppState.stopped and ActionRouter.isOnline(); refresh
    	// later re-checks only the online state, and applyTheme updates tosend_prot.
    	ret.findViewById( R.id.tosend_prot ).setVisibility( AppState.stopped ? View.VISIBLE : View.INVISIBLE );
        ret.findViewById( R.id.terminal_options_divider ).setVisibility( ActionRouter.isOnline() ? View.VISIBLE : View.INVISIBLE );
        ret.findViewById( R.id.terminal_options ).setVisibility( !ActionRouter.isOnline() ? View.INVISIBLE : View.VISIBLE );

        return ret;
        }
      catch( Exception e )
        {
        AppState.logError( e );
        }
      return null;
      }

    @Override
    void refresh()
      {
      // Called through PageAdapter.refreshAll; when the page has no view, view is null and the
      // exception is swallowed, leaving nothing to update.
      try
      {
        View text_1 = view.findViewById(R.id.terminal_options_divider);
        text_1.setVisibility( ActionRouter.isOnline() ? View.VISIBLE : View.INVISIBLE );
        View text2 = view.findViewById( R.id.terminal_options );
        text2.setVisibility( !ActionRouter.isOnline() ? View.INVISIBLE : View.VISIBLE );
      }
      catch( Exception e ){}
      }

    @Override
    public final void onClick( View v )
    {
      try
        {
          // The clicked view's resource id stands in for a key code, so the screen logic handles
          // buttons and keys through one path.
          AppState.screen.onKeyCode( v.getId() );
        }
      catch( Exception e )
        {
          AppState.logError( e );
        }
    }
  }

  /**
   * Blank page that PageAdapter uses for any position outside its page list.
   */
  static final class CheckItemPage extends Page
  {
    @Override
    final View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
      try
      {
        return inflater.inflate( R.layout.app_check_item, container, false );
      }
      catch( Exception e )
      {
        AppState.logError( e );
      }
      return null;
    }
  }

  @Override
  public boolean dispatchKeyEvent( KeyEvent event )
  {
    try
    {
      // While AppState.columnCount is 13, key events without flags are consumed here and go
      // nowhere.
      if( AppState.columnCount==13 && event.getFlags() == 0 )
    	return true;        
      // A fragment registered under id 0 that is a DialogFragment receives the key through its
      // dialog window; otherwise the top Screen gets it. Any exception also ends with the event
      // consumed.
      Fragment fragment = getFragmentManager().findFragmentById( 0 );
      if( fragment!=null && fragment instanceof DialogFragment )
        return ((DialogFragment)fragment).getDialog().getWindow().getDecorView().dispatchKeyEvent( event );
      else return Screen.dispatchKeyToTop( event );
    }
    catch( Exception e ){}
    return true;
  }

  /**
   * Base screen of the stack: its view is a PagerHost over PageAdapter, and it maps Delete, Escape
   * and Back onto page switching before the app's key handling.
   */
  private static final class InputScreen extends Screen
  {
    /**
     * Static, so the page shown survives the view being destroyed and rebuilt, for example by
     * recreateScreens after a theme change.
     */
    private static int savedPos = -1;

    @Override
    boolean onKeyDown( int keyCode, KeyEvent event )
      {
      switch( keyCode )
        {
        // Tab and arrow keys skip the handling below; the base class does not handle them, so
        // dispatchKey passes them on to the view hierarchy.
        case KeyEvent.KEYCODE_TAB:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          break;
        default:
          {
          PagerHost pagerHost = (PagerHost)getView2();
          if( pagerHost != null )
            {
        	boolean del = keyCode==KeyEvent.KEYCODE_DEL || keyCode==KeyEvent.KEYCODE_ESCAPE;
            boolean handled = false;
            // Delete or Escape on page 1 first returns to page 0 and counts as handled, so it
            // neither goes back a screen nor reaches AppState.screen.
            if( del && pagerHost.getCurrentItem()!=0 )
              {
              pagerHost.setCurrentItem( 0 );
              handled = true;
              }
            if( pagerHost.getCurrentItem()==0 )
              {
              View input = getView2().findViewById(R.id.input);
              // Typing while the input field lacks focus moves focus there; Enter instead falls to
              // the base handling, and Delete is consumed after the focus move so it deletes
              // nothing.
              if( !input.hasFocus() )
                {
                if( keyCode == KeyEvent.KEYCODE_ENTER )
                  return super.onKeyDown( keyCode, event );
                input.requestFocus(); 
                if(del)
                  handled = true;
                }
              if( handled )
                return true;
              // Other keys go to the current AppState.screen; if it declines, Escape and Delete
              // still reach onBack through the base class.
              KeyHandler screen = AppState.screen;
              if( screen != null && screen.onKey(keyCode, event) )
                return true;
              }
            }
          return super.onKeyDown(keyCode, event);
          }
        }
      return super.onKeyDown( keyCode, event );
      }

    @Override
    View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
      {
      PagerHost pagerHost = null; 
      try
        {
        // The pager is built on Screen's attached activity, and savedPos restores the page shown
        // before the last view destruction.
        pagerHost = new PagerHost( getCurrentActivity() );
        pagerHost.setAdapter( new PageAdapter( getCurrentActivity() ) );
        if( savedPos >= 0 )
          pagerHost.setCurrentItem( savedPos );
        }
      catch( Exception e )
        {
        AppState.logError( e );
        }
      return pagerHost;
      }

    @Override
    void onDestroyView()
      {
      PagerHost pagerHost = (PagerHost)getView2();
      if( pagerHost != null )
        {
        savedPos = pagerHost.getCurrentItem();
        pagerHost.setAdapter( null );
        }
      super.onDestroyView();
      }

    @Override
    void onBack()
      {
      // Back on page 1 returns to page 0; only on page 0 is it passed on as the key_back id, so
      // this screen never removes itself from the stack.
      PagerHost pagerHost = (PagerHost)getView2();
      if( pagerHost != null && pagerHost.getCurrentItem() != 0 )
        {
        pagerHost.setCurrentItem( 0 );
        return;
        }
      AppState.screen.onKeyCode( R.id.key_back );
      }
    }

  // Returns false when the window is already in fullscreen mode.
  private final boolean applyImmersiveMode()
  {
    // Does nothing and returns true while no activity is resumed or the window lacks focus;
    // otherwise sets fullscreen both as a window flag and through system UI visibility.
    if( currentActivity != null && hasWindowFocus )
    {
      Window wnd = getWindow();
      if( (wnd.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 )
        return false;
      View decorView = wnd.getDecorView();
      wnd.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
      decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN );
    }
    return true;
  }  
  
  @Override
  public boolean dispatchTouchEvent( MotionEvent ev )
  {
    // Only below API 19 does this activity manage fullscreen itself; on newer levels touches get
    // no special handling.
    if( (Build.VERSION.SDK_INT<19) )
    {
      Window wnd = getWindow();
      // Until header_logo has a non-zero height, touches pass through untouched and measuring is
      // retried on the next event.
      if( headerHeight <= 0 )
      {
        View headerLogo = findViewById( R.id.header_logo );
        if( headerLogo == null || (headerHeight = headerLogo.getHeight()) <= 0 )
          return super.dispatchTouchEvent( ev );
      }
      switch( ev.getActionMasked() )
      {
        case MotionEvent.ACTION_DOWN:
          if( currentActivity != null && hasWindowFocus )
          {
            // A swipe is tracked only if the window was already fullscreen and the touch lands
            // within the top half of the header height; a touch that just re-entered fullscreen
            // starts no swipe.
            if( !applyImmersiveMode() )
            {
              float y = ev.getY();
              if( y > headerHeight/2 )
                return super.dispatchTouchEvent( ev );
              touchDownX = ev.getX();
              touchDownY = y;
            }
          }
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          if( touchDownY >= 0 )
            touchDownY = -1;
          break;
        case MotionEvent.ACTION_MOVE:
          if( touchDownY >= 0 )
          {
            float x = ev.getX(), y = ev.getY(); 
            float dx = Math.abs( x - touchDownX );
            float dy = Math.abs( y - touchDownY );
            // The move must be more vertical than horizontal and go down more than half the
            // header: with an 80 px header, a touch at y=30 moved 10 px sideways to y=75 gives
            // dy=45 > dx=10 and 45 > 40, so the status bar is shown.
            if( dy > dx && y-touchDownY > headerHeight/2 )
            {
              touchDownY = -1;
              // swipe down from the header: leave fullscreen for a while
              View decorView = wnd.getDecorView();
              wnd.clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
              decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
              // After three seconds fullscreen is restored, unless the window has lost focus or
              // the activity is paused by then.
              decorView.postDelayed( new Runnable()
              {
                @Override
                public void run(){ applyImmersiveMode(); }
              }, 3000 );
            }
          }
          break;
      }
    }
    return super.dispatchTouchEvent( ev );
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Focus is recorded first because applyImmersiveMode acts only while the window has focus.
    hasWindowFocus = hasFocus;
    if( hasFocus && (Build.VERSION.SDK_INT < 19) )
      applyImmersiveMode();
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  public final void onCreate( Bundle savedInstanceState )
  {
    try
    {
      AppState.initApp( this );
      super.onCreate( savedInstanceState );
      FrameLayout mainView = new KeyboardLayout(this);
      // Id 1 is how Screen.moveScreen and showWaitOverlay find this layout as their container.
      mainView.setId( 1 );
      setContentView( mainView );
      getActionBar().hide();
      applyTheme();
      // The screen stack is static, so a recreated activity reuses the existing screens and only
      // the first creation pushes an InputScreen; it stays at level 0 until attach moves every
      // screen to level 2 and builds its view.
      if( Screen.screenStack.size()==0 )
        new InputScreen().show();
      Screen.attach( this );
      // When AppState2 reports busy at creation, the new instance shows the wait overlay again.
      if( AppState2.isBusy() )
        showWaitOverlay( this );
  
      // One receiver handles this app's two permission actions, USB accessory and device attach or
      // detach, and connectivity changes; it is unregistered in onDestroy.
      IntentFilter receiverFilter = new IntentFilter( "com.PRIDATIA.DorteNex.action.USB_PERMISSION" );
      receiverFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
      receiverFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
      receiverFilter.addAction( "com.PRIDATIA.DorteNex.action.USBDEV_PERMISSION" );
      receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      receiverFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      receiverFilter.addAction( "android.net.conn.CONNECTIVITY_CHANGE" );
      registerReceiver( usbReceiver, receiverFilter );
    }
    catch( Exception e )
    {
      AppState.logError( e );
    }
  }
  
  @Override
  public final void onDestroy()
  {
    try
    {
      // Detaching moves every stacked screen to level 0, so each loses its view and runs
      // onDestroy2, but all stay on the static stack for the next instance.
      waitOverlay = null;
      Screen.detach();
      super.onDestroy();
      unregisterReceiver( usbReceiver );
    }
    catch( Exception e )
    {
      AppState.logError( e );
    }
  }
  
  @Override
  public final void onPause()
  {
    // Clearing currentActivity makes showOrQueueDialog queue dialogs until the next onResume.
    currentActivity = null;
    Screen.pauseScreens();
    super.onPause();
  }
  
  @Override
  public final void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
  {
    // Request 1 is the disk write permission; without a grant the app shows an error and, once it
    // is confirmed, moves its task to the back.
    if( requestCode == 1 )
    {
      if( grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        AppState.refresh();
      else
        MessageDialog.showErrorMessage( "The program requires disk write permission!", new MessageDialog.DialogCallback()
        {
          @Override
          void onConfirm()
          {
            Application.this.moveTaskToBack( true );
          }
        });
    }
  }
  
  @Override
  public final void onRestart()
  {
    super.onRestart();
  }
  
  /**
   * Receives the result of an activity started by startActivityWithCallback, on the resume that
   * follows its return.
   */
  static interface ResultCallback { public void onResult( int resultCode, Intent data ); }

  final void startActivityWithCallback( Intent intent, ResultCallback callback )
  {
    try
    {
      // Old results are cleared so a callback never sees data from an earlier request; if starting
      // fails, the callback is dropped and the exception passes to the caller.
      resultCode = 0;
      resultData = null;
      pendingCallback = callback;
      startActivityForResult( intent, 2 );
    }
    catch( Exception e )
    {
      pendingCallback = null;
      throw e;
    }
  }

  final void applyTheme()
  {
    try
    {
      int theme = (AppState.toggleState!=0) ? R.style.Theme_GrayMetal : R.style.Theme_Blue;

      View nofSent = findViewById( R.id.tosend_prot );
      if( nofSent!=null )
        nofSent.setVisibility( AppState.stopped ? View.VISIBLE : View.INVISIBLE );

      // A theme change recreates all screens. With the same theme, a change in any of the three
      // flags only redraws the button grid. The flags are stored either way, so each change is
      // reported once.
      if( appliedTheme != theme )
      {
        themeFlagK = AppState.debugEnabled;
        themeFlagL = AppState.showKeys;
        themeFlagO = AppState.coloredKeys;

        // Both contexts get the style so toasts and other application-level views match;
        // recreateScreens then rebuilds every screen view under it.
        getApplicationContext().setTheme( theme );  // set for application elements, toasts
        setTheme( theme );                //set for activity
        Screen.recreateScreens();
        appliedTheme = theme;
      }
      else if( themeFlagK != AppState.debugEnabled || 
               themeFlagL != AppState.showKeys ||     
               themeFlagO != AppState.coloredKeys )
        {
        themeFlagK = AppState.debugEnabled;
        themeFlagL = AppState.showKeys;
        themeFlagO = AppState.coloredKeys;
        AppState2.dismissView();
        }
    }
    catch( Exception e )
    {
      AppState.logError( e );
    }
  }

  private final BroadcastReceiver usbReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive( Context context, Intent intent )
    {
      try
      {
        String action = intent.getAction();
        // Only a granted accessory permission pauses services; a denial is ignored.
        if( "com.PRIDATIA.DorteNex.action.USB_PERMISSION".equals(action) )
          {
          if( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) )
            {
          	AppState.pauseServices();
            }
          }
        else if( UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action) )
          {
          AppState.refreshCloud();
          }
        else if( "com.PRIDATIA.DorteNex.action.USBDEV_PERMISSION".equals(action) )
          {
          // Device permission answers and attach or detach events go to the USB monitor held in
          // AppState.timerTask, and are dropped while it is null.
          UsbDeviceMonitor usbDeviceMonitor = AppState.timerTask; 
          if(usbDeviceMonitor!=null) usbDeviceMonitor.onPermissionResult(intent);
          }
        else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
          {
          UsbDeviceMonitor usbDeviceMonitor = AppState.timerTask; 
          if(usbDeviceMonitor!=null) usbDeviceMonitor.onAttached(intent);
          }
        else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
          {
          UsbDeviceMonitor usbDeviceMonitor = AppState.timerTask;
          if(usbDeviceMonitor!=null) usbDeviceMonitor.onDetached(intent);
          }
        else if( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) )
          {
          // The broadcast reports only the absence of a network, so online is true unless
          // EXTRA_NO_CONNECTIVITY is set.
          Connectivity.online = !intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
          }
      }
      catch( Exception e )
      {
        AppState.logError( e );
      }
    }
  };
  
  /**
   * Does nothing while no overlay is shown; a null message restores the default wait text.
   */
  static final void setWaitMessage(String message, Activity activity)
  {
    try
    {
      if( waitOverlay == null )
        return;
      String string = (message == null) ? AppState.getString2( R.string.msg_wait ) : message;
      ((TextView)waitOverlay.findViewById( R.id.wait_string )).setText( string );
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Removes the overlay window and clears the reference so a later showWaitOverlay builds a new
   * one; exceptions are swallowed.
   */
  static final void hideWaitOverlay( Activity activity )
  {
    try
    {
      if( waitOverlay == null )
        return; 
      activity.getWindowManager().removeView( waitOverlay );
      waitOverlay = null;
    }
    catch( Exception e )
    {
    }
  }

  static final void showWaitOverlay( final Activity activity )
  {
    try
    {
      // Shown at most once: a call while the overlay exists is ignored. The overlay is a separate
      // application window sized to its content, dimming the activity behind it by 0.25.
      if( activity != null && waitOverlay == null )
        {
        WindowManager windowManager = activity.getWindowManager();
        ViewGroup rootView = (ViewGroup)activity.findViewById( 1 );
        waitOverlay = activity.getLayoutInflater().inflate( R.layout.msg_wait, rootView, false );
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        lp.dimAmount = 0.25f;
        windowManager.addView( waitOverlay, lp );
        
        // the message itself shows up only after a short delay
        final View waitLayout = waitOverlay.findViewById( R.id.wait_ll );
        waitOverlay.postDelayed( new Runnable()
        {
          @Override
          public void run()
            {
            try
              {waitLayout.setVisibility( View.VISIBLE );}
            catch( Exception e ){}
            }
        }, 200);
        }
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Stores the completion action in AppState, even when no scan starts, and launches the external
   * scanner only when the report worker's brand matches the checked string; its result arrives in
   * onActivityResult as request 1. Returns true only when the scanner was started.
   */
  final boolean startScan( String hint, AppState2.Callback completionAction )
  {
    try
    {
      AppState.pendingCallback = completionAction;
      PortManager reportWorker = AppState.reportWorker;
      if( reportWorker != null && reportWorker.brand.equalsIgnoreCase( "SUNMI" ) )
      {
        Intent intent = new Intent( "com.summi.scan" );
        intent.setPackage( "com.sunmi.sunmiqrcodescanner" );
        startActivityForResult( intent, 1 );
        AppState.pendingCallback = completionAction;
        return true;
      }
    }
    catch( Exception e )
    {
    	MessageDialog.showError( e );
    }
    return false;
  }
  
  @Override
  protected final void onResume()
  {
    try
    {
      // Below API 19 the fullscreen flag is added again on every resume, before the framework
      // resumes the activity.
      if( Build.VERSION.SDK_INT < 19 )
       getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ); 

      super.onResume();
      Screen.resumeScreens();
      // The first resume after onStart posts AppState.onAppStart to the main thread; a resume
      // after onPause alone only calls AppState.flushPending.
      if( justStarted )
      {
        justStarted = false;
        AppState2.runOnMain( new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              AppState.onAppStart( Application.this );
            }
            catch( Exception e )
            {
              AppState.logError( e );
            }
          }
        } );
      }
      else
        AppState.flushPending( );
      // currentActivity must be set before draining the queue: showOrQueueDialog requeues while it
      // is null, and the loop would then never end.
      currentActivity = this;
      while( pendingDialogs.size()>0 )
        showOrQueueDialog( pendingDialogs.remove( 0 ) );
      if( isFirstResume )
        { 
        isFirstResume = false;
        }
      // The callback runs once, on the resume after the started activity returns, when
      // onActivityResult has already filled resultCode and resultData; errors it throws are shown,
      // not propagated.
      if( pendingCallback != null )
      {
        try
        {
          pendingCallback.onResult( resultCode, resultData );
        }
        catch( Exception e )
        {
          MessageDialog.showError( e );
        }
        resultData = null;
        pendingCallback = null;
      }
    }
    catch( Exception e )
    {
      AppState.logError( e );
    }
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    // Start raises screens to level 4 and stop lowers them to 3, so onStart2 and onStop2 pair with
    // the activity's own start and stop.
    Screen.startScreens();
    justStarted = true;
  }

  @Override
  public final void onStop()
  {
    AppState.onAppStop( this );
    Screen.stopScreens();
    super.onStop();
  }

  /**
   * A pager page, simpler than Screen: PageAdapter sets activity, adapter and view each time the
   * page is instantiated and clears view when it is destroyed, so getView returns null while the
   * page is off the pager.
   */
  abstract static class Page
  {
    Activity activity;
    View view;
    PageAdapter adapter;

    Activity getActivity()
      { return activity; }

    Resources getResources()
      { return activity.getResources(); }

    View getView()
      { return view; }

    abstract View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState );

    void onDestroyView()
      {}

    void refresh()
      {}

    void onViewCreated( View view, Bundle savedInstanceState )
      {}
  }

  static final class PageAdapter extends PagerHost.PagerAdapter
  {
    /**
     * Static and filled once, so the same two page objects serve every adapter and every activity
     * instance; only their activity and view fields are rebound.
     */
    private static ArrayList<Page> pages;
    Activity activity;

    PageAdapter( Activity activity )
    {
      this.activity = activity;
      if( pages == null )
      {
        pages = new ArrayList<Page>();
        // The order gives setCurrentItem(0) elsewhere in this class its meaning: 0 is
        // CheckFragment, 1 MainPage.
        pages.add( new CheckFragment() );
        pages.add( new MainPage() );
      }
    }

    @Override
    void destroyItem( ViewGroup container, int position, Object object )
    {
      // The view is removed and dropped, so the page gets a fresh one from createView on the next
      // instantiateItem.
      Page page = (Page)object;
      container.removeView( page.view );
      page.onDestroyView();
      page.view = null;
    }

    @Override
    final int getCount()  { return 2; }

    @Override
    Object instantiateItem( ViewGroup container, int position )
    {
      try
      {
        Page page;
        if( position >= 0 && position < pages.size() )
          page = pages.get(position);
        else
          page = new CheckItemPage();
        page.adapter = this;
        page.activity = activity;
        // The view is built with the adapter's activity inflater and added to the container before
        // the page is returned as the pager's key; isViewFromObject matches that key by view
        // identity. On error, null is returned after logging.
        page.view = page.createView( activity.getLayoutInflater(), container, null );
        page.onViewCreated( page.view, null );
        container.addView( page.view );
        return page;
      }
      catch( Exception e )
      {
        AppState.logError( e );
        return null;
      }
    }

    @Override
    boolean isViewFromObject( View view, Object object )
      { return ((object instanceof Page) && (view==((Page)object).view)); }

    /**
     * MainPage re-checks online state; a page whose view is null swallows the failure in its own
     * refresh.
     */
    final void refreshAll()
    {
      for( Page page : pages )
        page.refresh();
    }
  }

  /**
   * Fragments are queued while no activity is resumed; otherwise shown with their class name as
   * tag.
   */
  static final void showOrQueueDialog( DialogFragment fragment )
  {
    if( currentActivity == null )
      pendingDialogs.add( fragment );
    else
    {
      String name = fragment.getClass().getName();
      fragment.show(currentActivity.getFragmentManager(), name);
    }
  }

  /**
   * A fragment-like screen kept on a static stack; its view is added to the activity's id-1 layout
   * on top of the one beneath, and its hooks run as moveScreen changes its level.
   */
  static class Screen
  {
    /**
     * Current level on moveScreen's scale; starts at 0 and is changed only by moveScreen.
     */
    private int level = 0;
    private View view2 = null;
    private ViewGroup container = null;
    private String tag = null;

    /**
     * Set from onCreate to onDestroy through attach and detach, unlike
     * Application.currentActivity, which is set only while resumed.
     */
    private static Activity currentActivity;
    /**
     * Screens in push order; the last one is on top and receives keys.
     */
    private static ArrayList<Screen> screenStack = new ArrayList<Screen>();
    /**
     * Level applied to all screens; a newly pushed screen is moved straight to it.
     */
    private static int currentLevel = 0;

    void onBack()
      { removeFromStack(); }

    /**
     * The Delete key ends here; by default it behaves like Back and reports the key handled.
     */
    boolean onBackPressed()
      {
      onBack();
      return true;
      }

    View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
      { return null; }

    void onCreate2( Bundle savedInstanceState )
      {}

    void onDestroy2()
      {}

    void onPause2()
      {}

    void onResume2()
      {}

    void onStart2()
      {}

    void onStop2()
      {}

    void onDestroyView()
      {}

    void onViewCreated( View view, Bundle savedInstanceState )
      {}

    void onRestoreState( Bundle savedInstanceState )
      {}

    boolean onKeyDown( int keyCode, KeyEvent event )
      {
      // Back and Escape always count as handled; Delete is handled only as far as onBackPressed
      // reports.
      switch( keyCode )
      {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
          onBack();
          return true;
        case KeyEvent.KEYCODE_DEL:
          return onBackPressed();
      }
      return false;
      }

    void show()
      { pushWithTag( getClass().getName() ); }

    void pushWithTag( String tag )
    {
      // Pushing a screen already on the stack does nothing, so each screen appears at most once.
      if( screenStack.contains(this) )
        return;
      this.tag = tag;
      // The screen reaches the current level before it is added, so with a resumed activity it is
      // created, given a view on top and resumed at once.
      moveScreen( this, currentLevel );
      screenStack.add( this );
    }

    boolean dispatchKey( KeyEvent event )
    {
      try
      {
        if( view2 == null )
          return false;
        if( event.getAction() == KeyEvent.ACTION_DOWN )
        {
          int keyCode = event.getKeyCode();
          switch( keyCode )
          {
            // Numpad keys reach onKeyDown only with Num Lock on; otherwise keyCode becomes 0,
            // onKeyDown is skipped and the view hierarchy gets the raw event, as it does for
            // key-up events.
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
            case KeyEvent.KEYCODE_NUMPAD_DOT:
              keyCode = event.isNumLockOn() ? keyCode : 0;
          }
          if( keyCode != 0 && onKeyDown( keyCode, event ) )
            return true;
        }
        return view2.dispatchKeyEvent( event );
      }
      catch( Exception e )
        { AppState.logError( e ); }
      return false;
    }

    static final Activity getCurrentActivity()
      { return currentActivity; }

    final View getView2()
      { return view2; }

    /**
     * These need an attached activity; between detach and attach currentActivity is null.
     */
    static final Resources getAppResources()
      { return currentActivity.getResources(); }

    static final String getString3( int id )
      { return currentActivity.getString( id ); }

    private static final void attach( Activity activity )
    {
      currentActivity = activity;
      // Level 2 builds the views of every stacked screen without starting them; onStart and
      // onResume raise them further.
      setLevel( 2 );
    }

    private static final void detach()
    {
      setLevel( 0 );
      currentActivity = null;
    }

    private static final void setLevel( int level )
    {
      try
      {
        if( currentLevel > level )
        {
          currentLevel = level;
          // Lowering walks from the top of the stack down, so upper screens are torn down first;
          // the size check skips indexes lost if a hook shrinks the stack during the walk.
          for( int x=screenStack.size()-1; x>=0; x-- )
          {
            if( x <= screenStack.size()-1 )
            {
              Screen screen = screenStack.get(x);
              if( screen != null )
                moveScreen( screen, level );
            }
          }
        }
        else
        {
          currentLevel = level;
          // Raising walks from the bottom up, so views are added in stack order and each hides the
          // one beneath it.
          for( int x=0; x<screenStack.size(); x++ )
          {
            Screen screen = screenStack.get(x);
            if( screen != null )
              moveScreen( screen, level );
          }
        }
      }
      catch( Exception e )
        { AppState.logError( e ); }
    }

    // Levels: 0 destroyed, 1 created, 2-3 view attached, 4 started, 5 resumed.
    private static final void moveScreen( Screen screen, int level )
    {
      try
      {
        int oldLevel = screen.level;
        if( oldLevel == level )
          return;
        // Going up, the switch enters at the old level and falls through every later step, so 0 to
        // 5 runs onCreate2, view creation, onStart2 and onResume2 in order; going down mirrors
        // this with onPause2, onStop2, view removal and onDestroy2.
        if( oldLevel < level )
        {
          switch( oldLevel )
          {
            case 0:
              screen.onCreate2( null );
              // fall through
            case 1:
              if( level > 1 )
              {
                // The view goes into the activity's id-1 layout, and the child that was on top
                // before it becomes GONE, so only the newest view shows.
                screen.container = (ViewGroup)currentActivity.findViewById( 1 );
                screen.view2 = screen.createView( currentActivity.getLayoutInflater(), screen.container, null );
                if( screen.view2 != null )
                {
                  if( screen.container != null && screen.view2 != null )
                  {
                    screen.container.addView( screen.view2 );
                    int count = screen.container.getChildCount();
                    if( count >= 2 )
                      screen.container.getChildAt( count-2 ).setVisibility( View.GONE );
                  }
                  screen.onViewCreated( screen.view2, null );
                  screen.onRestoreState( null );
                }
              }
              // fall through
            case 2:
            case 3:
              // Levels 2 and 3 share a case, so moving from 3 to 4 starts the screen without
              // rebuilding its view.
              if( level > 3 )
                screen.onStart2();
              // fall through
            case 4:
              if( level > 4 )
                screen.onResume2();
              break;
          }
        }
        else
        {
          switch( oldLevel )
          {
            case 5:
              if( level < 5 )
                screen.onPause2();
              // fall through
            case 4:
              if( level < 4 )
                screen.onStop2();
              // fall through
            case 2:
            case 3:
              // Below level 2 the view is removed and the child now on top is made visible again,
              // undoing the hiding done when this view was added.
              if( level < 2 )
              {
                ViewGroup container = screen.container;
                if( container != null )
                {
                  screen.container = null;
                  if( screen.view2 != null )
                  {
                    screen.onDestroyView();
                    container.removeView( screen.view2 );
                  }
                  int count = container.getChildCount();
                  if( count >= 1 )
                    container.getChildAt( count-1 ).setVisibility( View.VISIBLE );
                }
                screen.view2 = null;
              }
              // fall through
            case 1:
              if( level < 1 )
                screen.onDestroy2();
              break;
          }
        }
        // Stored only after all hooks ran; if one throws, the old level remains and the error is
        // logged.
        screen.level = level;
      }
      catch( Exception e )
      {
        AppState.logError( e );
      }
    }

    static final Screen findByTag( String tag )
    {
      for( Screen screen: screenStack )
      {
        // Returns the first screen whose tag equals the given one; each screen on the stack got
        // its tag in pushWithTag.
        if( screen.tag.equals(tag) )
          return screen;
      }
      return null;
    }

    static final int getScreenCount()
      { return screenStack.size(); }

    void removeFromStack()
    {
      if( !screenStack.contains(this) )
        return;
      // Removal runs the full teardown to level 0, which also makes the view below visible again.
      screenStack.remove( this );
      moveScreen( this, 0 );
    }

    private static final void recreateScreens()
    {
      // Dropping to level 1 removes every view while keeping the screens created, and going back
      // rebuilds them, so fresh views pick up a new theme.
      int level = currentLevel;
      setLevel( 1 );
      setLevel( level );
    }

    private static final boolean dispatchKeyToTop( KeyEvent event )
    {
      // Keys are consumed without effect unless an activity is attached and resumed and the stack
      // holds a screen.
      if( currentActivity != null && currentLevel == 5 && screenStack.size() > 0 )
        return screenStack.get( screenStack.size()-1 ).dispatchKey( event );
      return true;
    }

    /**
     * Pause and start both target level 4, so the move decides the hook: onPause2 coming down from
     * 5, onStart2 coming up from 3.
     */
    private static final void pauseScreens()
      { setLevel( 4 ); }

    private static final void resumeScreens()
      { setLevel( 5 ); }

    private static final void startScreens()
      { setLevel( 4 ); }

    private static final void stopScreens()
      { setLevel( 3 ); }
  }
}
