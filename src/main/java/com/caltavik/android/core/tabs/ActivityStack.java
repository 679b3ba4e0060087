/*
 * Hosts child activities inside one ActivityGroup, using a stack of ids that follows the children
 * started through the LocalActivityManager. onCreate pushes the intent and tag passed in as
 * extras. push starts a child and shows its window. pop, which the back button and a finishing
 * child both call, uses destroy to remove the top child and then restarts the new top from its
 * saved intent. destroy also clears the manager's private records through reflection. The options
 * menu is passed on to the current child when Util.isMethodOverriden approves the child's method.
 */
package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

public class ActivityStack extends ActivityGroup {

	/**
	 * Ids of the started children, with the shown child on top. Each id is the same string given
	 * to LocalActivityManager.startActivity, so destroy and getActivity look children up by it.
	 */
	private Stack<String> stack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The stack is only created here, so push and pop must not run before onCreate.
		if (stack == null) {
			stack = new Stack<String>();
		}
		
		Intent in = null;
		String tag = null;
		// If there are no extras, getExtras() returns null, and the NullPointerException is
		// swallowed. in then stays null, nothing is pushed, and the stack starts empty.
		try {
			in = (Intent) getIntent().getExtras().get("InitialIntent");
			tag = getIntent().getExtras().getString("InitialIntentTag");
		} catch (Exception e) {
		}

		// This is outside the try, so an intent with no tag and no component (getComponent() null)
		// throws here.
		if (in!=null) {
			if (tag != null) {
				push(tag, in);
			}
			else {
				// Set the name of the class as the first Activity ID
				push(in.getComponent().getClassName(), in);
			}
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		// A child calling finish() only removes itself from the stack. The group finishes once pop
		// reaches a stack of one or zero entries.
		pop();
	}

	@Override
	public void onBackPressed() {
		pop();
	}

	/**
	 * Returns the started child activity, or null if the manager gave no window. The id is pushed
	 * only on success, so a failed start leaves the stack unchanged.
	 */
	public Activity push(String id, Intent intent) {
		Log.d("stack", "Pushing intent with id " + id);
		LocalActivityManager manager = getLocalActivityManager();

		// note that WindowFlags are important:
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Window window = manager.startActivity(id, intent);

		if (window != null) {
			stack.push(id);
			setContentView(window.getDecorView());
			return manager.getCurrentActivity();
		} else {
			Log.d("stack", "Failed to create window from intent");
			return null;
		}
	}
	
	/**
	 * With draw false, the child is started and recorded as the top, but the current content view
	 * stays on screen until something else redraws it.
	 */
	public Activity push(String id, Intent intent, boolean draw) {
		Log.d("stack", "Pushing intent with id " + id);
		LocalActivityManager manager = getLocalActivityManager();

		// note that WindowFlags are important:
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Window window = manager.startActivity(id, intent);

		if (window != null) {
			stack.push(id);
			if (draw)
				setContentView(window.getDecorView());
			return manager.getCurrentActivity();
		} else {
			Log.d("stack", "Failed to create window from intent");
			return null;
		}
	}

	/**
	 * With one entry, finish() is called but execution continues, so the last id is still
	 * destroyed and popped and the stack is left empty. An empty stack only finishes the group.
	 */
	public void pop() {
		if (stack.isEmpty()) {
			finish();
			return;
		}
		if (stack.size() == 1) {
			Log.d("stack", "Pop, stack size is 1, activity is "+stack.peek());
			finish();
		}

		LocalActivityManager manager = getLocalActivityManager();

		// The popped child is destroyed before the new top is looked up, so at no point are two
		// entries shown.
		destroy(stack.pop());

		if (stack.size()>0) {
			Log.d("stack", "Pop, stack size is "+stack.size()+", top activity is "+stack.peek());
			
			if (this.getLocalActivityManager().getActivity( stack.peek() )==null) {
				Log.d("stack", "Activity for id "+stack.peek()+" is null.");
				return;
			}
			
			if ( this.getLocalActivityManager().getActivity( stack.peek() ).getIntent()==null) {
				Log.d("stack", "Intent for activity "+stack.peek()+" is null.");
				return;
			}
			
			// The new top is restarted with the intent it was first started with, under the same
			// id, and its window becomes the content view.
			Intent lastIntent = this.getLocalActivityManager().getActivity( stack.peek() ).getIntent();
		
			Window window = manager.startActivity(stack.peek(), lastIntent);
			setContentView(window.getDecorView());
		} 
	}
	
	@SuppressWarnings("unused")
	public void popToRoot() {
		if (stack.size() == 1) {
			Log.d("stack", "Pop to root, stack size is 1, activity is "+stack.peek());
			return; 
		}

		LocalActivityManager manager = getLocalActivityManager();
		
		while (stack.size()>1) {
			destroy(stack.pop());
		}
		
		if (this.getLocalActivityManager().getActivity( stack.peek() )==null) {
			Log.d("stack", "Activity for id "+stack.peek()+" is null.");
			return;
		}
		
		if ( this.getLocalActivityManager().getActivity( stack.peek() ).getIntent()==null) {
			Log.d("stack", "Intent for activity "+stack.peek()+" is null.");
			return;
		}
			
		Intent lastIntent = this.getLocalActivityManager().getActivity( stack.peek() ).getIntent();
		
		Window window = manager.startActivity(stack.peek(), lastIntent);
		setContentView(window.getDecorView());
	}
	
	/**
	 * With draw false, the popped child is destroyed but the new top is not restarted or redrawn.
	 * As in pop(), a new top with no activity record or no intent is not redrawn.
	 */
	public void pop(boolean draw) {
		if (stack.isEmpty()) {
			finish();
			return;
		}
		if (stack.size() == 1) {
			Log.d("stack", "Pop, stack size is 1, activity is "+stack.peek());
			finish();
		}

		LocalActivityManager manager = getLocalActivityManager();

		destroy(stack.pop());

		// Both conditions are checked after the destroy, so a pop with draw false still removes
		// the top child.
		if (draw && stack.size()>0) {
			Log.d("stack", "Pop, stack size is "+stack.size()+", top activity is "+stack.peek());
			Activity top = this.getLocalActivityManager().getActivity( stack.peek() );
			if (top == null || top.getIntent() == null) {
				Log.d("stack", "Activity or intent for id "+stack.peek()+" is null.");
				return;
			}
			Intent lastIntent = top.getIntent();
		
			Window window = manager.startActivity(stack.peek(), lastIntent);
			setContentView(window.getDecorView());
		} 
			
	}
	
	/**
	 * Returns an empty string, not null, when nothing has been pushed, so callers should test for
	 * "" to mean no child.
	 */
	public String getTopActivityId()
	{
		if (stack.size()>0) { 
			return stack.peek();
		}
		else {
			Log.d("ifactor", "stack size is zero...");
			return "";
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// getMethod finds public methods, including inherited ones. Any exception, such as a null
		// current activity, falls through to false, which keeps the menu from being shown.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		
		Method m;
		try {
			m = activity.getClass().getMethod("onPrepareOptionsMenu",new Class[] { Menu.class });
					
			if (Util.isMethodOverriden(m)) {
				return activity.onPrepareOptionsMenu(menu);
			}
		} catch (Exception e) {

		}
		
		return false;
		
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Always reports a menu, leaving the decision about what to show to onPrepareOptionsMenu.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forwards to the shown child only when the reflection check approves its method;
		// otherwise it returns false, meaning the item was not handled.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		
		Method m;
		try {
			m = activity.getClass().getMethod("onOptionsItemSelected",new Class[] { MenuItem.class });
			
			if (Util.isMethodOverriden(m)) {
				return activity.onOptionsItemSelected(item);
			}
		} catch (Exception e) {

		}
		
		return false;
	}

   // Destroys the activity and removes its record from the manager's internal collections
   public boolean destroy(String id)  
   {    
	   // Returns true whenever a manager exists, even if the reflection below fails after printing
	   // its stack trace. It returns false only when the manager is null.
	   LocalActivityManager laManager=getLocalActivityManager();
	   
	   if(laManager !=null)
	   { 
		   // A false second argument destroys the child without calling finish() on it, so
		   // finishFromChild is not triggered again.
		   laManager.destroyActivity(id, false);
		   			
		try
		{
		   // The field names must match private fields of LocalActivityManager. A missing field
		   // throws NoSuchFieldException, which is caught below, and the remaining removals are
		   // skipped.
		   Field mActivitiesField = LocalActivityManager.class.
		      getDeclaredField("mActivities");

		   if(mActivitiesField != null)
		   {
		      mActivitiesField.setAccessible(true);
		      Map mActivities = (Map)mActivitiesField.get(laManager);
		      if(mActivities != null)
		      {
		         // Removes the entry for this id from the manager's id-to-record map, so the
		         // manager no longer holds a record under this id.
		         mActivities.remove(id);
		      }
		      
		      Field mActivityArrayField = LocalActivityManager.class.getDeclaredField("mActivityArray");
		      if(mActivityArrayField != null)
		      {		    	
		    	  mActivityArrayField.setAccessible(true);
		    	  ArrayList mActivityArray = (ArrayList)mActivityArrayField.get(laManager);
			      if(mActivityArray != null)
			      { 		    		 
			    	  for (Object record : mActivityArray) 
			    	  {
			    		  Field idField = record.getClass().getDeclaredField("id");
			    		  if(idField != null)
			    		  {
			    			  idField.setAccessible(true);
			    			  String recordId = (String)idField.get(record);
			    			  if (id.equals(recordId))
			    			  {
			    				  // Breaking right after the removal ends the for-each before its
			    				  // iterator can throw ConcurrentModificationException, so only
			    				  // the first record with a matching id is removed.
			    				  mActivityArray.remove(record);
			    				  break;
			    			  }
			    		  }
			    	  }
			      }
		      }
		   }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;
	   }
	   return false;
	}	

}
