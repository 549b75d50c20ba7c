/*
 * Bridges JavaScript running in the kiosk WebView to the native app. doSync maps an action name to
 * a handler and returns that handler's JSON reply at once. doAsync starts work and replies only
 * that the request was taken; the real result reaches the page later through notifyToJS, which
 * fills a JavaScript callback template with the base64 of a JSON reply. Server loads of the kiosk
 * and magazine lists share one IssuesAsyncDownloader in task, and a pending callback string per
 * kind of load. A non-null callback or task means a load is in progress; parseIssues or the cancel
 * helpers clear them, and synchronized methods guard these fields.
 */
package com.welvovel.tpviewer.enterprise;

import android.webkit.JavascriptInterface;

import com.welvovel.customize.RCustomGetter;
import com.welvovel.ios.NSLog;
import com.welvovel.tpviewer.asyncTasks.AsyncCacheDownloader;
import com.welvovel.tpviewer.asyncTasks.IssueLoadingDelegate;
import com.welvovel.tpviewer.asyncTasks.IssuesAsyncDownloader;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublication;
import com.welvovel.tpviewer.baseObjects.TabletPlanetPublicationResource;
import com.welvovel.tpviewer.core.DataStore;
import com.welvovel.tpviewer.xml.GroupsServerResponse;
import com.welvovel.tpviewer.xml.KioskServerResponse;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class JSInterface implements  IssueLoadingDelegate
{
    /**
     * parseIssues uses DOWNLOADING_KIOSK, DOWNLOADING_MAGAZINES or NONE, picked from whichever
     * callback field is pending, to choose the XML handler and the callback to answer.
     */
    public enum DownloadingType {DOWNLOADING_KIOSK,DOWNLOADING_LIBRARY,DOWNLOADING_MAGAZINES,DOWNLOADING_MAGAZINE,NONE};

    /**
     * Held weakly so the bridge does not keep the activity alive; each use calls get() and handles
     * a null result with an error reply or by doing nothing.
     */
    private final WeakReference<EnterpriseKioskActivity> parent;
    /**
     * The single running server download for either a kiosk or a magazine load. While it is
     * non-null, getServerIssues and getMagazines both refuse new requests with a busy error.
     */
    IssuesAsyncDownloader task = null;
    /**
     * Callback template of the pending kiosk load; non-null marks that load as in progress and
     * tells parseIssues to parse the reply as kiosk data.
     */
    String loadKioskDataBridgeAction = null;
    /**
     * If this is non-null while no kiosk load is pending, parseIssues drops the server reply
     * without parsing it.
     */
    String loadLibraryDataBridgeAction = null;
    /**
     * Callback template of the pending magazine list load; parseIssues answers it after parsing
     * the reply as group data.
     */
    String loadMagazinesBridgeAction = null;
    /**
     * Callback of the one pending subscription query; a second query is refused while this is set,
     * and subscriptionsReceived clears it.
     */
    String loadSubscriptionsBridgeAction = null;


    JSInterface(EnterpriseKioskActivity delegate)
    {
        this.parent = new WeakReference<EnterpriseKioskActivity>(delegate);
    }

    /**
     * Sends a JSON reply to the page by putting the base64 of the reply in place of every "%@" in
     * the callback template and running it. For example, template "cb('%@')" with reply
     * {"status":"ok"} runs cb('eyJzdGF0dXMiOiJvayJ9'). Base64 output uses only letters, digits,
     * '+', '/' and '=', so the reply cannot break the quoting of the template. Nothing is sent if
     * the activity is gone or the template is null. getBytes uses the platform default charset.
     */
    private void notifyToJS(String response,String engineCB)
    {
        EnterpriseKioskActivity delegate = parent.get();
        if (delegate != null && engineCB != null)
        {
            byte[] encodedBytes = Base64.encodeBase64(response.getBytes());
            String filled = engineCB.replace("%@",new String(encodedBytes));
            delegate.performJavaScript(filled);
        }
    }

    @JavascriptInterface
    public String doSync(String action,String args) throws Exception
    {
        NSLog.log(this, "JS Sync Action:" + action + " args:" + args);
        String toReturn;
        // Lowercasing makes matching case-insensitive, so the page can send "getStatus" or
        // "GETSTATUS" and both reach the "getstatus" branch.
        action = action.toLowerCase();

        try
        {
            if (action.equals("getstatus"))
            {
               JSONObject toReturnStatus = getStatus();
               toReturn = toReturnStatus.toString();
            }
            else if (action.equals("downloadissue"))
            {
                toReturn = downloadIssue(args);
            }
            else if (action.equals("readissue"))
            {
                toReturn = readIssue(args);
            }
            else if (action.equals("deleteissue"))
            {
               toReturn = deleteIssue(args);
            }
            else if (action.equals("pausedownload"))
            {
                toReturn = pauseDownload(args);
            }
            else if (action.equals("getissue"))
            {
                toReturn = getIssue(args);
            }
            else if (action.equals("showalert"))
            {
                toReturn = showAlert(args);
            }
            else if (action.equals("buyproductid"))
            {
                toReturn = buyProductID(args);
            }
            else if (action.equals("validatepurchases"))
            {
                toReturn = validatePurchases(args);
            }
            else if (action.equals("checkactivesuscription"))
            {
                toReturn = checkActiveSuscription(args);
            }
            else if (action.equals("buildsuscriptionperiods"))
            {
                toReturn = buildSuscriptionPeriods(args);
            }
            else if (action.equals("getsuscriptions"))
            {
                toReturn = getSuscriptions(args);
            }
            else
            {
                throw new Exception("unknow sync action");
            }
        }
        catch(Exception ex)
        {
            // Any failure becomes an error reply with errNumber -1 and the exception message. This
            // covers an unknown action, args that are not valid JSON, and an id that
            // Integer.parseInt rejects.
            toReturn = createError(ex.getLocalizedMessage(),-1);
        }

        return  toReturn;
    }

    /**
     * A status ok reply here means only that the request was taken. Results, and busy or failure
     * errors, arrive later through the callback template named in args under TPEngineCallBack.
     */
    @JavascriptInterface
    public String doAsync(String action,String args) throws Exception
    {
        NSLog.log(this, "JS Async Action:" + action + " args:" + args);
        String toReturn;
        action = action.toLowerCase();

        try
        {
            if (action.equals("getserverissues"))
            {
                getServerIssues(args);
                toReturn = createResponse("status","ok");
            }
            else if (action.equals("getmagazines"))
            {
                getMagazines(args);
                toReturn = createResponse("status","ok");
            }
            else if (action.equals("getlocalissues"))
            {
                getLocalIssues(args);
                toReturn = createResponse("status","ok");
            }
            else if (action.equals("cacheimage"))
            {
                cacheImage(args);
                toReturn = createResponse("status","ok");
            }
            else if (action.equals("loadserversuscriptions"))
            {
                getServerSubscriptions(args);
                toReturn  = createResponse("status","ok");
            }
            else
            {
                throw new Exception("unknow async action");
            }
        }
        catch(Exception ex)
        {
            toReturn = createError(ex.getLocalizedMessage(),-1);
        }

        return  toReturn;
    }


    /**
     * Builds a one-key JSON object, e.g. createResponse("status","ok") gives {"status":"ok"}.
     */
    private String createResponse(String key,String value) throws Exception
    {
        JSONObject toReturn = new JSONObject();
        toReturn.put(key, value);
        return toReturn.toString();
    }

    /**
     * Error replies share one shape: createError("missing issue",12) gives an object with
     * "status":"error" and an "error" object holding "localizedDescription":"missing issue" and
     * "errNumber":12.
     */
    private String createError(String value,int code) throws Exception
    {
        JSONObject toReturn = new JSONObject();
        JSONObject error = new JSONObject();

        error.put("localizedDescription",value);
        error.put("errNumber",code);
        toReturn.put("error",error);
        toReturn.put("status","error");


        return toReturn.toString();
    }

    /**
     * Only the WebView width and height come from the activity; logged, userName, firstCall and
     * connection are fixed values here. A missing activity throws, and doSync turns that into a -1
     * error.
     */
    private JSONObject getStatus() throws Exception
    {
        EnterpriseKioskActivity delegate = parent.get();

        if (delegate == null)
            throw new Exception("missing delegate");

        JSONObject toReturn = new JSONObject();
        toReturn.put("logged",false);
        toReturn.put("userName","");
        toReturn.put("width",delegate.getWebviewWidth());
        toReturn.put("height",delegate.getWebviewHeight());
        toReturn.put("firstCall",false);
        toReturn.put("connection","3G");
        toReturn.put("status","ok");

        return toReturn;
    }

    /**
     * args is ignored; the purchase is left to whatever listens for the notification, so the ok
     * reply only means the notification was posted.
     */
    private String buyProductID(String args)  throws Exception
    {
        DataStore.shared().postNotification("K_SHOW_SUBSCRIPTION_DIALOG_KEY",null);

        return createResponse("status","ok");
    }

    private String validatePurchases(String args)  throws  Exception
    {
        DataStore.shared().postNotification("kValidatePurchases",null);

        return createResponse("status","ok");
    }

    /**
     * Answers ok when DataStore reports an active subscription, and error 21 otherwise.
     */
    private String checkActiveSuscription(String args) throws Exception
    {
        boolean suscribed = DataStore.shared().checkActiveSubscription();
        return (suscribed == true)?createResponse("status","ok"):createError("There is no Active Subscriptions",21);
    }

    private String buildSuscriptionPeriods(String args) throws Exception
    {
        return createResponse("status","ok");
    }

    /**
     * Each resource's name works as a template whose "%@" takes the store price. For example, name
     * "Monthly %@" with price "1.99" gives the description "Monthly 1.99". A null or empty list
     * still answers status ok with an empty "suscriptions" array.
     */
    private String getSuscriptions(String args) throws Exception
    {
        ArrayList<TabletPlanetPublicationResource> subscriptions = DataStore.shared().getSubscriptions();

        JSONObject toReturn = new JSONObject();
        JSONArray subscriptionsJSON = new JSONArray();
        toReturn.put("suscriptions",subscriptionsJSON);

        if (subscriptions != null && subscriptions.size() != 0)
        {
            for(TabletPlanetPublicationResource resource : subscriptions)
            {
                JSONObject subscriptionJSON = new JSONObject();
                subscriptionJSON.put("description",resource.getName().replace("%@",resource.getGoogleStoreItem().getPrice()));
                subscriptionJSON.put("productIdentifier",resource.getUrl());
                subscriptionJSON.put("price",resource.getGoogleStoreItem().getPrice());
                subscriptionsJSON.put(subscriptionJSON);
            }
        }

        toReturn.put("status","ok");
        return toReturn.toString();
    }

    /**
     * Both title and message must be present, otherwise error -1; if the activity is gone the
     * reply is error -2 and no dialog is shown.
     */
    private String showAlert(String args) throws Exception
    {
        String result;

        JSONObject argsJSON = new JSONObject(args);

        if (!argsJSON.has("title") || !argsJSON.has("message"))
        {
            result = createError("action wrong args",-1);
        }
        else
        {
            String title = argsJSON.getString("title");
            String message = argsJSON.getString("message");
            EnterpriseKioskActivity delegate = parent.get();

            if (delegate != null)
            {
                delegate.showAlert(title,message);
                result = createResponse("status","ok");
            }
            else
            {
                result = createError("can't show dialog",-2);
            }
        }

        return result;

    }

    /**
     * The id comes as a string and is parsed to an int, so a non-numeric id throws and doSync
     * answers error -1. An id with no matching publication gives error 12.
     */
    private String getIssue(String args) throws Exception
    {
        String result;

        JSONObject argsJSON = new JSONObject(args);

        if (!argsJSON.has("id"))
        {
            result = createError(stringForErrCode(4),4);
        }
        else
        {
            String idSended = argsJSON.getString("id");
            TabletPlanetPublication publication = DataStore.shared().getPublication(Integer.parseInt(idSended));

            if (publication == null)
            {
                result = createError(stringForErrCode(12),12);
            }
            else
            {
                JSONObject publicationJSON = publication.toJSON();
                JSONObject toReturn = new JSONObject();
                toReturn.put("issue",publicationJSON);
                toReturn.put("status","ok");
                result = toReturn.toString();
            }
        }

        return result;

    }

    /**
     * DataStore's code picks the reply: 0 is ok; -10 leads to a cancel-download confirmation for
     * the local copy; any other code becomes an error carrying that code. For example, code 3
     * gives "issue already downloaded", and a code outside 1 to 21 gives "unknow error".
     */
    private String downloadIssue(String args) throws Exception
    {
        String result;

        JSONObject argsJSON = new JSONObject(args);
        if (!argsJSON.has("id"))
        {
            result = createError("missing id for downloading",4);
        }
        else
        {
            String idSended = argsJSON.getString("id");
            int code = DataStore.shared().downloadPublicationWithID(Integer.parseInt(idSended));

            if (code == 0)
            {
                result = createResponse("status","ok");
            }
            else
            {
                // For -10 the page always gets status ok, whether or not a local publication
                // exists or the activity is there to show the dialog; the user's choice is left to
                // the activity.
                if (code == -10)
                {
                    TabletPlanetPublication publication = DataStore.shared().getLocalPublication(Integer.parseInt(idSended));
                    if (publication != null)
                    {
                        EnterpriseKioskActivity delegate = parent.get();

                        if (delegate != null)
                        {
                            delegate.showDeleteAlert(publication, RCustomGetter.getCancelDownloadMessage());
                        }

                        result = createResponse("status", "ok");
                    }
                    else
                    {
                        result = createResponse("status", "ok");
                    }
                }
                else
                {
                    result = createError(stringForErrCode(code),code);
                }
            }

        }

        return result;
    }

    /**
     * A missing id gives error 4. Otherwise the reply is ok, and nothing that
     * pauseDownloadingForPublication does with the looked-up publication is reported back.
     */
    private String pauseDownload(String args) throws Exception
    {
        String result;

        JSONObject argsJSON = new JSONObject(args);
        if (!argsJSON.has("id"))
        {
            result = createError("Missing id for issue on query",4);
        }
        else
        {
            String idSended = argsJSON.getString("id");
            TabletPlanetPublication publication = DataStore.shared().getLocalPublication(Integer.parseInt(idSended));

            DataStore.shared().pauseDownloadingForPublication(publication);
            result = createResponse("status","ok");
        }

        return result;
    }

    /**
     * The id is passed to goToWidget as the raw string, without the int parsing other handlers do;
     * error 7 when the activity is gone.
     */
    private String readIssue(String args) throws Exception
    {
        String result;
        JSONObject argsJSON = new JSONObject(args);
        if (!argsJSON.has("id"))
        {
            result = createError("missing id for reading",4);
        }
        else
        {
            String idSended = argsJSON.getString("id");
            EnterpriseKioskActivity delegate = parent.get();
            if (delegate != null)
            {
                delegate.goToWidget(idSended);
                result = createResponse("status", "ok");
            }
            else
            {
                result = createError(stringForErrCode(7),7);
            }
        }

        return result;
    }


    /**
     * Only publications in the local store can be deleted. The ok reply means the confirmation
     * dialog was shown, not that the issue was removed.
     */
    private String deleteIssue(String args) throws Exception
    {
        String result;

        JSONObject argsJSON = new JSONObject(args);
        if (!argsJSON.has("id"))
        {
            result = createError(stringForErrCode(4),4);
        }
        else
        {
            String idSended = argsJSON.getString("id");
            TabletPlanetPublication publication = DataStore.shared().getLocalPublication(Integer.parseInt(idSended));

            if (publication == null)
            {
                result = createError("No issue with this id for deleting",12);
            }
            else
            {
                EnterpriseKioskActivity delegate = parent.get();

                if (delegate != null)
                {
                    delegate.showDeleteAlert(publication, RCustomGetter.getDeleteMessage());
                    result  = createResponse("status","ok");
                }
                else
                {
                    result = createError(stringForErrCode(14),14);
                }
            }
        }

        return result;
    }

    /**
     * Needs id, TPEngineCallBack, url and retina in args. If any is missing, or the activity or
     * its executor is gone, nothing happens and doAsync still answers ok, so the page gets no
     * callback.
     */
    private void cacheImage(String args) throws Exception
    {
        if (args != null)
        {
            EnterpriseKioskActivity delegate = parent.get();
            if (delegate != null)
            {
                ExecutorService queue = delegate.getQueue();
                if (queue != null)
                {
                    JSONObject argsJSON = new JSONObject(args);

                    if (argsJSON.has("id") && argsJSON.has("TPEngineCallBack") && argsJSON.has("url") && argsJSON.has("retina"))
                    {
                        String idSended = argsJSON.getString("id");
                        String engineCB = argsJSON.getString("TPEngineCallBack");
                        String url = argsJSON.getString("url");

                        String retinaS = argsJSON.getString("retina");
                        // Only the exact string "true" turns on the high-density variant; "TRUE"
                        // or "1" do not.
                        boolean retina = (retinaS == null)?false:retinaS.equals("true");
                        if (retina)
                        {
                            String extension = FilenameUtils.getExtension(url);
                            // An address without an extension is left as it is.
                            if (extension.length() > 0)
                                url = url.replace("." + extension, "@2x." + extension);
                        }


                        // The downloader keeps this bridge, the id and the callback so it can
                        // report back through notifyCachedImage, and it runs on the activity's
                        // executor rather than the default one.
                        AsyncCacheDownloader downloader = new AsyncCacheDownloader(this, idSended, engineCB);
                        downloader.executeOnExecutor(queue, url);
                    }
                }

            }
        }
    }

    /**
     * A null path or id becomes error 1 sent through the callback. Failures while building the
     * reply are only logged, so in that case the page hears nothing.
     */
    public void notifyCachedImage(String localPath,String idSended,String engineCallBack)
    {
        if (engineCallBack != null)
        {
            try
            {
                if (localPath == null || idSended == null)
                {
                    notifyToJS(createError("error loading image",1),engineCallBack);
                }
                else
                {
                    JSONObject toReturn = new JSONObject();
                    toReturn.put("localPath", localPath);
                    toReturn.put("id", idSended);
                    toReturn.put("status", "ok");
                    notifyToJS(toReturn.toString(), engineCallBack);
                }
            }
            catch (Exception ex)
            {
                NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
            }
        }

    }

    /**
     * At most one subscription query can be pending; a second one gets error 18 through its own
     * callback. The callback is stored only when the activity accepts the load, and a refusal is
     * answered with error 19. With no activity nothing is sent. This query does not use task, so
     * it can run alongside a kiosk or magazine load.
     */
    private synchronized void getServerSubscriptions(String args) throws Exception
    {
        if (args != null)
        {
            JSONObject argsJSON = new JSONObject(args);
            String engineCB = argsJSON.getString("TPEngineCallBack");
            if (engineCB != null)
            {
                if (loadSubscriptionsBridgeAction == null)
                {
                    EnterpriseKioskActivity delegate = parent.get();
                    if (delegate != null)
                    {
                        if (delegate.loadServerSubscriptions(this))
                        {
                            loadSubscriptionsBridgeAction = engineCB;
                        }
                        else
                        {
                            try
                            {
                                String error = createError("error downloading suscriptions",19);
                                notifyToJS(error, engineCB);
                            }
                            catch (Exception ex)
                            {
                                NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
                            }
                        }
                    }
                }
                else
                {
                    try
                    {
                        String error = createError("engine is busy",18);
                        notifyToJS(error, engineCB);
                    }
                    catch (Exception ex)
                    {
                        NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
                    }
                }
            }
        }
    }


    /**
     * Replies are built the same way as in getSuscriptions. A call with no pending callback is
     * ignored. The finally block clears the callback on success and on failure, so a new query can
     * start.
     */
    public synchronized void subscriptionsReceived(ArrayList<TabletPlanetPublicationResource> subscriptions)
    {
        if (loadSubscriptionsBridgeAction != null)
        {
            try {
                JSONObject toReturn = new JSONObject();
                JSONArray subscriptionsJSON = new JSONArray();
                toReturn.put("suscriptions",subscriptionsJSON);

                if (subscriptions != null && subscriptions.size() != 0)
                {
                    for(TabletPlanetPublicationResource resource : subscriptions)
                    {
                        JSONObject subscriptionJSON = new JSONObject();
                        subscriptionJSON.put("description",resource.getName().replace("%@",resource.getGoogleStoreItem().getPrice()));
                        subscriptionJSON.put("productIdentifier",resource.getUrl());
                        subscriptionJSON.put("price",resource.getGoogleStoreItem().getPrice());
                        subscriptionsJSON.put(subscriptionJSON);
                    }
                }

                toReturn.put("status","ok");
                notifyToJS(toReturn.toString(),loadSubscriptionsBridgeAction);
            }
            catch (Exception ex)
            {
                // Any failure while building the list is reported as error 19.
                try
                {
                    String error = createError("error loading issues",19);
                    notifyToJS(error, loadSubscriptionsBridgeAction);
                }
                catch (Exception ex2)
                {
                    NSLog.log(this, "Exception:" + ex2.getLocalizedMessage());
                }
            }
            finally
            {
                loadSubscriptionsBridgeAction = null;
            }
        }
    }

    /**
     * Starts only when no kiosk callback is pending and task is free; otherwise the new caller
     * gets error 2. Any pending magazine callback is first answered with a busy error.
     */
    private synchronized void getServerIssues(String args) throws  Exception
    {
        if (args != null)
        {
            JSONObject argsJSON = new JSONObject(args);
            String engineCB = argsJSON.getString("TPEngineCallBack");
            if (engineCB != null)
            {
                if (loadKioskDataBridgeAction == null && task == null)
                {
                    cancelLoadingMagazines();
                    // The callback is stored before the task starts so parseIssues sees the kiosk
                    // load as pending and picks the kiosk parser.
                    loadKioskDataBridgeAction = engineCB;
                    task = new IssuesAsyncDownloader(this);

                    // The optional "magazine" value becomes the group parameter. With server URL
                    // S, domain d and magazine 7 the request is
                    // S?command=getAppByDomain&params=d&user=&pass=&group=7. Values are joined as
                    // given, without URL encoding.
                    if (argsJSON.has("magazine"))
                    {
                        String magazineID = argsJSON.getString("magazine");
                        task.execute(DataStore.shared().getServerURL() + "?command=getAppByDomain&params=" + DataStore.shared().getAppDomain() + "&user=&pass=&group=" + magazineID);
                    }
                    else
                    {
                        task.execute(DataStore.shared().getServerURL() + "?command=getAppByDomain&params=" + DataStore.shared().getAppDomain() + "&user=&pass=");
                    }
                }
                else
                {
                    try
                    {
                        String error = createError("engine is busy",2);
                        notifyToJS(error, engineCB);
                    }
                    catch (Exception ex)
                    {
                        NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Answers at once from the local store, but still through the callback like the other async
     * actions. Any pending kiosk or magazine load is first answered with a busy error and its task
     * cancelled. A null result gives error 15.
     */
    private synchronized void getLocalIssues(String args) throws  Exception
    {
        if (args != null)
        {
            JSONObject argsJSON = new JSONObject(args);
            String engineCB = argsJSON.getString("TPEngineCallBack");
            if (engineCB != null)
            {
                cancelLoadingKiosk();
                cancelLoadingMagazines();

                JSONObject publications = DataStore.shared().getLocalPublicationsAsJSON();

                if (publications == null)
                {
                    String error = createError(stringForErrCode(15),15);
                    notifyToJS(error,engineCB);
                }
                else
                {
                    publications.put("status", "ok");
                    notifyToJS(publications.toString(), engineCB);
                }
            }
        }
    }

    /**
     * Same gatekeeping as getServerIssues: error 2 while a magazine callback is pending or task is
     * busy. A pending kiosk callback is answered with a busy error before this load starts.
     */
    private synchronized void getMagazines(String args) throws  Exception
    {
        if (args != null)
        {
            JSONObject argsJSON = new JSONObject(args);
            String engineCB = argsJSON.getString("TPEngineCallBack");
            if (engineCB != null)
            {
                if (loadMagazinesBridgeAction == null && task == null)
                {
                    cancelLoadingKiosk();
                    loadMagazinesBridgeAction = engineCB;
                    task = new IssuesAsyncDownloader(this);
                    task.execute(DataStore.shared().getServerURL() + "?command=getMagazinesByAppDomain&params=" + DataStore.shared().getAppDomain());
                }
                else
                {
                    try
                    {
                        String error = createError("engine is busy",2);
                        notifyToJS(error, engineCB);
                    }
                    catch (Exception ex)
                    {
                        NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
                    }
                }
            }
        }

    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, so it runs while
     * holding the bridge's lock. Because task is shared, cancelling here stops whatever download
     * is running.
     */
    private void cancelLoadingKiosk() throws  Exception
    {
        if (loadKioskDataBridgeAction != null)
        {
            String error = createError("engine is busy",2);
            notifyToJS(error, loadKioskDataBridgeAction);
            loadKioskDataBridgeAction = null;
            cancelTask();
        }
    }

    private void cancelLoadingMagazines() throws  Exception
    {
        if (loadMagazinesBridgeAction != null)
        {
            String error = createError("engine is busy",2);
            notifyToJS(error,loadMagazinesBridgeAction);
            loadMagazinesBridgeAction = null;
            cancelTask();
        }
    }

    /**
     * Called through IssueLoadingDelegate with the raw server reply. A pending kiosk load wins
     * over a magazine load. When no kiosk or magazine callback is pending, for example after the
     * load was cancelled, the reply is dropped.
     */
    @Override
    public synchronized void parseIssues(String response)
    {
        DownloadingType type = DownloadingType.NONE;

        if (loadKioskDataBridgeAction != null)
        {
            type = DownloadingType.DOWNLOADING_KIOSK;
        }else
        {
            if (loadLibraryDataBridgeAction != null)
            {
                return;
            }else
            {
                if (loadMagazinesBridgeAction != null)
                {
                    type = DownloadingType.DOWNLOADING_MAGAZINES;
                }
                else
                {
                    return;
                }
            }
        }

        try
        {
            /* Get a SAXParser from the SAXParserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The parser is rebuilt for each reply, so no handler state carries over from one
            // reply to the next.
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

            /* External entities resolve to nothing. */
            xr.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });

            if (type == DownloadingType.DOWNLOADING_KIOSK)
            {
                KioskServerResponse kioskSR = new KioskServerResponse();
                xr.setContentHandler(kioskSR);

                /* Parse the xml-data from the server response. */
                ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                xr.parse(new InputSource(inputStream));
                inputStream.close();
                // The parsed app replaces the one in DataStore before the JSON is built, so the
                // reply to the page reflects this server response.
                DataStore.shared().setApp(kioskSR.getApp());
                kioskSR.resetTempData();

                JSONObject publications = DataStore.shared().getServerPublicationsAsJSON();
                publications.put("status", "ok");
                notifyToJS(publications.toString(), loadKioskDataBridgeAction);
            }
            else
            {
                if (type == DownloadingType.DOWNLOADING_MAGAZINES)
                {
                    GroupsServerResponse groupSR = new GroupsServerResponse();
                    xr.setContentHandler(groupSR);

                    /* Parse the xml-data from the server response. */
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    xr.parse(new InputSource(inputStream));
                    inputStream.close();
                    // The magazine list comes from the app just stored, read back through
                    // DataStore.
                    DataStore.shared().setApp(groupSR.getApp());
                    groupSR.resetTempData();

                    JSONObject publications = DataStore.shared().getApp().getMagazinesAsJSON();

                    publications.put("status", "ok");
                    notifyToJS(publications.toString(), loadMagazinesBridgeAction);
                }
            }
        }catch (Exception ex)
        {
            NSLog.log(this, "Exception:" + ex.getLocalizedMessage());
            try {
                // A parse or build failure is reported as error 16 to the callback of the load
                // that was being served.
                String error = createError("error loading issues",16);
                if (type == DownloadingType.DOWNLOADING_KIOSK)
                {
                    notifyToJS(error, loadKioskDataBridgeAction);
                }
                else
                {
                    if (type == DownloadingType.DOWNLOADING_MAGAZINES)
                    {
                        notifyToJS(error,loadMagazinesBridgeAction);
                    }
                }
                // Even with this return, the finally block still runs, so the callback is cleared
                // and the task released.
                return;
            }
            catch (Exception ee)
            {
                NSLog.log(this, "Exception:" + ee.getLocalizedMessage());
            }
        }
        finally
        {
            // Clearing only the callback that was served and then releasing task lets the next
            // kiosk or magazine request pass its busy check.
            if (type == DownloadingType.DOWNLOADING_KIOSK)
            {
                loadKioskDataBridgeAction = null;
            }
            else
            {
                if (type == DownloadingType.DOWNLOADING_MAGAZINES)
                {
                    loadMagazinesBridgeAction = null;
                }
            }

            cancelTask();
        }
    }

    /**
     * cancel(true) allows interrupting a running download. Setting task to null frees the shared
     * slot that getServerIssues and getMagazines check.
     */
    private void cancelTask() {
        if (task != null)
        {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Maps error codes 1 to 21 to messages, and any other code, including negative ones, to
     * "unknow error". Codes 3 and 9 share the same text. Some callers pass their own text with
     * these codes instead of using this table.
     */
    private String stringForErrCode(int code)
    {
        String toReturn;

        switch(code)
        {
            case 1:
                toReturn = "error loading image";
                break;

            case 2:
                toReturn = "double issue download";
                break;

            case 3:
                toReturn = "issue already downloaded";
                break;

            case 4:
                toReturn = "missing id for query";
                break;

            case 5:
                toReturn = "missing issue for reading";
                break;

            case 6:
                toReturn = "toolbar or previews not downloaded for reading issue";
                break;

            case 7:
                toReturn = "can't read issue";
                break;

            case 8:
                toReturn = "can't find issue to pause download";
                break;

            case 9:
                toReturn = "issue already downloaded";
                break;
            case 10:
                toReturn = "issue download already paused";
                break;

            case 11:
                toReturn = "can't pause download";
                break;

            case 12:
                toReturn = "missing issue";
                break;

            case 13:
                toReturn = "can't delete issue because issue isn't downloaded";
                break;

            case 14:
                toReturn = "can't delete issue";
                break;

            case 15:
                toReturn = "empty library";
                break;

            case 16:
                toReturn = "error loading issues";
                break;

            case 17:
                toReturn = "there is no checked subscriptions";
                break;

            case 18:
                toReturn = "double subscription query";
                break;

            case 19:
                toReturn = "can't download subscriptions from backend";
                break;

            case 20:
                toReturn = "can't check subscriptions with appstore";
                break;

            case 21:
                toReturn = "there is no active subscription";
                break;

            default:
                toReturn = "unknow error";
                break;
        }

        return toReturn;
    }

}
