package com.elmerel.common.modules;

import android.app.Activity;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.FacebookDetails;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import app.config.AppConfig;
import app.config.HttpMethod;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Presenter;
import app.contracts.Storage;

/**
 * Base for HTTP tasks. It builds the request from url, user and body and starts it on a shared
 * main-thread queue. It may show a login prompt first, and tasks that need login wait until the
 * prompt closes.
 */
public abstract class BaseFetchTask implements Storage,Observable2
{
  protected Observer2 callback;
  protected HttpMethod method;
  protected List<NameValuePair> headers;
  protected List<NameValuePair> authHeaders;
  protected Exception error;
  protected RequestData request;
  protected HttpEntity body  = null;
  protected String url = "";
  protected boolean forceAuth = false;
  private BaseRequestTask httpTask;
  /**
   * Static, so at most one login prompt is open across all tasks.
   */
  private static boolean loginDialogShowing = false;
  protected UserDetails user;
  /**
   * Starts open so tasks block only while a prompt has closed it.
   */
  private ConditionVariable loginCondition = new ConditionVariable(true);
  protected boolean requiresLogin = false;
  /**
   * Shared by all tasks so that starts and request creation run in order on the main looper.
   */
  private static ImmediateHandler serialQueue = new ImmediateHandler(Looper.getMainLooper());
  private TaskExecutor executor;
  private static long lastLoginPromptTime = 0;
  
  private static List<BaseFetchTask> runningTasks = Collections.synchronizedList(new ArrayList<BaseFetchTask>());
  private long timeoutMillis;

  @Override
  public long getTimeoutMillis()
  {
	  return timeoutMillis;
  }
  
@Override
  public Object getResult()
  {
    // Subclasses keep their own result, so this base returns null.
    return null;
  }
  
/**
 * Creates a task 
 * @param method - the HttpVerb that is used by the task
 * @param timeoutMillis - timeout time in milliseconds
 * @param callback - The observer that will be called with notifications
 */
 public BaseFetchTask(HttpMethod method,long timeoutMillis,Observer2 callback)
  {
	 this(method,null,timeoutMillis,callback);
  }
 
/**
 * Creates a task for a specific user
 * @param method - the HttpVerb that is used by the task
 * @param user - The user(may be a facebook user or an internal) for which the request is made.
 * @param timeoutMillis - The timeout millis for the task to terminate.
 * @param callback - The observer that will be called with notifications
 */
 public BaseFetchTask(HttpMethod method,UserDetails user,long timeoutMillis,Observer2 callback)
 {
 	this.user = user;
 	this.method = method;
 	this.timeoutMillis = timeoutMillis;
 	this.callback = callback;
 	
 	
 }
 
 private void startRequest(boolean rebuildRequest)
 {
	 // With false, the last built request is resent, so it must already exist.
	 if (rebuildRequest)
	 {
		buildRequest();
	 }
	 
	 httpTask = null;
	 
	 switch (this.method)
	 {
		case GET:
			httpTask = new GetRequestTask(this, request);
			break;
		case POST:
			httpTask = new HttpPostTask(this, request);
			break;
		case DELETE:
			httpTask = new DeleteRequestTask(this, request);
			break;
		case PUT:
			httpTask = new HttpPutTask(this, request);
			break;
		// Any other method falls back to GET.
		default:
			httpTask = new GetRequestTask(this, request);
			break;
	 }
	 
	 httpTask.start();
 }
 
 /**
  * Waits off the main thread for the login prompt to close, then returns to the serial queue to
  * build and start the request.
  */
 private void queueRequest()
 {
	 
	 if (executor == null)
	 {
		 executor = new TaskExecutor(false);
	 }
	 
	 executor.post(new Runnable(){

		@Override
		public void run() {
			loginCondition.block();
			serialQueue.postImmediate(new Runnable(){

				@Override
				public void run() {
					startRequest(true);
				}
				
			});
		}
		 
	 });
	 
 }
 
 @Override
 public void start()
 {
	 execute(true);
	 
 }
 
 // Send request to server
 public void execute(final boolean rebuildRequest)
 {
	 serialQueue.postImmediate(new Runnable(){

		@Override
		public void run() {
			
			//Track the task as running
			runningTasks.add(BaseFetchTask.this);
			BaseFacebookActivity activity = null;
			Activity currentActivity = BritannicaAppliction.getInstance().getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof BaseFacebookActivity){
				activity = (BaseFacebookActivity)currentActivity;
			}
			//Without an internet connection the task fails with a no-internet error

			if (!Utilities.isConnected())
			{
				// Posted so the failure callback never runs inside execute().
				new Handler(Looper.getMainLooper()).post(new Runnable(){

					@Override
					public void run() {
						error = new Exception("NO_INTERNET_CONNECTION_MSG");
						save(AppConfig.RequestCodes.secondRequestCode);
					}
				});

				return;

			}

			//in case needed login, check if login dialog not already showing
			if (!loginDialogShowing && activity != null && requiresLogin && LoginHelper.isLoggedIn() && ApplicationData.getInstance().getUserDetails().isLoggedInUser() && System.currentTimeMillis() - lastLoginPromptTime > 5 * 60 * 1000) // 5 minutes
			{
				loginDialogShowing = true;
				lastLoginPromptTime = System.currentTimeMillis();
				final BaseFacebookActivity loginActivity = activity;

				// Either dismissal path clears the flag and reopens the condition, which releases
				// queued tasks. Request code 102 links this listener to the login started below.
				loginActivity.registerListener(102,new Presenter(){

					@Override
					public void showMessage(String result) {
						loginActivity.setLoginFlag(false);
						loginDialogShowing = false;
						loginCondition.open();
					}

					@Override
					public void setActive(boolean active) {
						loginActivity.setLoginFlag(false);
						loginDialogShowing = false;
						loginCondition.open();
					}
					
				});
				loginActivity.setLoginFlag(true);
				LoginHelper.startLogin(loginActivity,102);
				// Must be closed before queueRequest below, or the queued runnable would not
				// block.
				loginCondition.close();
			}

			// Tasks that need login while the login dialog is showing wait until it closes.
			if (!loginDialogShowing || !requiresLogin)
			{
				// Tasks that don't need login go straight through even while the dialog is
				// showing.
				startRequest(rebuildRequest);
			}
			else
			{
				queueRequest();
			}
		
				
			}
	 });

 }

 @Override
 public void setCallback(Observer2 callback){
     this.callback = callback;
 }
 
 /**
  * An Exception is kept as the error, firstRequestCode becomes a server error and
  * secondRequestCode becomes no-internet. Any other value leaves an earlier error in place.
  */
 public boolean handleResult(Object result)
 {
   if(result instanceof Exception)
   {
	   this.error = (Exception)result;
   } 

   if(result instanceof Integer){
     Integer resultCode = (Integer)result;
	   
     if(Integer.valueOf(AppConfig.RequestCodes.firstRequestCode).equals(resultCode))
     {
     	this.error = new Exception("Internal Server Error");
     }
     
     if(Integer.valueOf(AppConfig.RequestCodes.secondRequestCode).equals(resultCode))
     {
       this.error = new Exception("NO_INTERNET_CONNECTION_MSG");
     } 
   }

   
   return hasError();
 }
 
public void onRequestFinished(Object result)
 {
   // Removed before save() so the callback sees the task as finished.
   runningTasks.remove(this);
   save(result);
 }
 
 @Override
 public boolean cancel()
 {
	 boolean ans = false;
	 // Only a running HTTP task is cancelled, and cancel(true) allows it to be interrupted.
	 if(httpTask != null && httpTask.running)
     {
		 ans = httpTask.cancel(true);
     }
	 
	 //Remove task from list of active tasks
	 runningTasks.remove(this);
	 
	 Log.d("BaseFetchTask","aborted task:'" + this.url + "'. cancellation result=" +( (ans)?"Success":"Failure"));
	 return ans;
 }

 @Override
 public boolean accepts(Observer2 callback)
 {
	 return true;
 }

 // The Observable2 names of the methods above, so callers that use either name reach the same
 // (possibly overridden) method.
 @Override
 public void reload() { start(); }

 @Override
 public boolean isLoading() { return isNoInternetError(); }

 @Override
 public Object getData() { return getResult(); }

 @Override
 public long getLastUpdated() { return getTimeoutMillis(); }

 @Override
 public boolean isEmpty() { return hasError(); }

 @Override
 public boolean isReady() { return cancel(); }

 @Override
 public void addObserver(Observer2 observer) { setCallback(observer); }

 @Override
 public boolean removeObserver(Observer2 observer) { return accepts(observer); }
 

@Override
 public boolean isNoInternetError(){
   // Matches on message text, so it must equal the literal used when the error is set.
   return error != null && error.getMessage() != null && error.getMessage().equals("NO_INTERNET_CONNECTION_MSG");
 }
 


@Override
 public boolean hasError(){
   return error != null;
 }
 
 protected void buildRequest()
 {
	 //In case user is not set we get the user stored in the application data
	 this.user = (this.user == null)?ApplicationData.getInstance().getUserDetails():this.user;
	 
	 headers = new ArrayList<NameValuePair>();
	 authHeaders = new ArrayList<NameValuePair>();
	 //Account headers are not sent to the MW game service unless auth is forced
	 
	 if((!url.startsWith(AppConfig.mwGameServiceBaseUrl) || this.forceAuth))
	 {
		 if (this.user instanceof FacebookDetails)
		 {
			 authHeaders.add(new BasicNameValuePair("FACEBOOK-USERNAME",user.getUserName()));
			 authHeaders.add(new BasicNameValuePair("FACEBOOK-EMAIL",user.getEMail()));
			 authHeaders.add(new BasicNameValuePair("FACEBOOK-REALNAME",((FacebookDetails)user).getRealUsername()));
			 authHeaders.add(new BasicNameValuePair("FACEBOOK-ID",((FacebookDetails)user).getUserID()));
			 if (user.hasAccessToken())
			 {
				 authHeaders.add(new BasicNameValuePair("FACEBOOK-TOKEN",((FacebookDetails)user).getAccessToken()));
			 }
		 }
		 else
		 {
		    // This goes into headers, while Authorization goes into authHeaders.
		    headers.add(new BasicNameValuePair("withCredentials", "true"));
			 
			 authHeaders.add(new BasicNameValuePair("Authorization", "Basic " + user.getAuthorization()));
		 }
     }
	 
	 request = new RequestData(url,headers,authHeaders,body);
 }
}
