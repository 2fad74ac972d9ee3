/**
 * Public interface to the VARAgent subsystem.
 * This class provides functionality for logging call
 * events. VARAgent provide functionality for
 * submitting call events to a call analysis server that
 * generates Voice Applicaiton Report (VAR).
 * 
 * To use this class you will need to configure the VARAgent.xml file
 * to supply VARAgent with information about the VAR server.
 */
public class VARAgent
{
    private static EventsCollector objCollEvents = new EventsCollector();
    private static EventsPoster objPostEvents   = new EventsPoster();
    private static Util objUtil                 = new Util();

    /**
     * Logs an event using the specified dataValues.
     * @param dataValues a String value in the format: key=value&key=value&...,
     * with specific keys defined as predefined constants.
     * @return <code>0</code>.
     */
    public int log(String dataValues){
        // Also runs Config.init() until it succeeds, so the first event already has a running
        // collector.
        startThreads();
        objCollEvents.collectEvents(dataValues);
        return 0;
    }

    /**
     * Collects data related to a voice application call, this data will be used
     * when generating the VAR files. This method has mandatory parameters and
     * a user data parameter.
     * @param type type of the call. Could be test, prod, ACD or non-ACD
     * @param callID This parameter has a direct effect on how many VAR files will be generated.
     * This parameter should be used across the various voice application's legs in order to logically
     * correlate all the call segments.
     * @param appID  The ID of the application that generated the call data.
     * @param ani .. Automatic number identification ..
     * Usually the caller's phone number.
     * @param dnis .. Direct-inward-dialing service..
     * Usually long distance phone numbers dialed into a company for a remote subscriber to use
     * @param appName The application name.
     * @param userData is a string value to be submitted as part of the call
     * event data. The parameter is mainly intended for usage submitting
     * custom values for VAR generation. The parameter value should be in the form:
     * KEY=Value&KEY=Value&KEY=value...
     * @return <code>0</code> if the call is successful, <code>-1</code> if a mandatory
     * parameter is blank.
     */
    public int logCallStart(String type, String callID, String appID, String ani, String dnis, String appName, String userData){

        // Checks run in order. The first blank or null field returns -1 and nothing is recorded.
        // userData is not checked.
        if(type == null || type.length() == 0)
        {
            objUtil.logMessage("Type cannot be blank");
            return -1;
        }

        if(callID == null || callID.length() == 0)
        {
            objUtil.logMessage("CallID cannot be blank");
            return -1;
        }

        if(appID == null || appID.length() == 0)
        {
            objUtil.logMessage("AppID cannot be blank");
            return -1;
        }

        if(ani == null || ani.length() == 0)
        {
            objUtil.logMessage("ANI cannot be blank");
            return -1;
        }

        if(dnis == null || dnis.length() == 0)
        {
            objUtil.logMessage("DNIS cannot be blank");
            return -1;
        }

        if(appName == null || appName.length() == 0)
        {
            objUtil.logMessage("AppName cannot be blank");
            return -1;
        }

        startThreads();
        objCollEvents.collectEvents(type, callID, appID, ani, dnis, appName,userData);

        return 0;
    }

    /**
     * Logs the end of a voice application call, this data will be used is the
     * VAR generation process. This method has a few mandatory parameters
     * and a user data parameter with optional value.
     * @param type type of the call. Could be test, prod, ACD or non-ACD
     * @param callID This parameter has a direct effect on how many VAR files will be generated.
     * This parameter should be used across the various voice application's legs in order to logically
     * correlate all the call segments.
     * @param appID The ID of the application that generated the call data.
     * @param endAction The action that triggeres the call end of the call.
     * @param ivrResult Result of the call, success or failure.
     * @param ivrReason Reason for the result.
     * @param ivrNote Note related to the result's reason.
     * @param userData is a string value to be submitted as part of the call
     * event data. The parameter is mainly intended for usage submitting
     * custom values for VAR generation. The parameter value should be in the form:
     * KEY=Value&KEY=Value&KEY=value...
     * @return <code>0</code> if the call is successful, <code>-1</code> if a mandatory
     * parameter is blank.
     */
    public int logCallEnd(
            String type,
            String callID,
            String appID,
            String endAction,
            String ivrResult,
            String ivrReason,
            String ivrNote,
            String userData){

        // Same rules as logCallStart. The first blank or null mandatory field returns -1, and
        // userData is not checked.
        if(type == null || type.length() == 0)
        {
            objUtil.logMessage("Type cannot be blank");
            return -1;
        }

        if(callID == null || callID.length() == 0)
        {
            objUtil.logMessage("CallID cannot be blank");
            return -1;
        }

        if(appID == null || appID.length() == 0)
        {
            objUtil.logMessage("AppID cannot be blank");
            return -1;
        }

        if(endAction == null || endAction.length() == 0)
        {
            objUtil.logMessage("EndAction cannot be blank");
            return -1;
        }

        if(ivrResult == null || ivrResult.length() == 0)
        {
            objUtil.logMessage("IVRResult cannot be blank");
            return -1;
        }

        if(ivrReason == null || ivrReason.length() == 0)
        {
            objUtil.logMessage("IVRReason cannot be blank");
            return -1;
        }

        if(ivrNote == null || ivrNote.length() == 0)
        {
            objUtil.logMessage("IVRNote cannot be blank");
            return -1;
        }

        startThreads();
        objCollEvents.collectEvents(type, callID, appID, endAction, ivrResult, ivrReason, ivrNote,userData);

        return 0;
    }

    /**
     * Synchronized on the class, as the threads it manages are static.
     */
    private static synchronized void startThreads(){

        try{
            if(!Config.isInitialized()){
                Config.init();
            }

            // A Thread can be started only once. A stopped collector, one whose static isRunning
            // flag is false, is replaced with a new object before start().
            if(!objCollEvents.isAlive()){
                if(!objCollEvents.isRunning()){
                    objCollEvents = null;
                    objCollEvents = new EventsCollector();
                }
                objCollEvents.start();
            }

            // The same replacement rule applies to the poster. A thread that has ended, also
            // through an exception, has cleared the flag.
            if(!objPostEvents.isAlive()){
                if(!objPostEvents.isRunning()){
                    objPostEvents = null;
                    objPostEvents = new EventsPoster();
                }
                objPostEvents.start();
            }
        }
        catch(Exception e){e.printStackTrace(System.err);}
    }

    protected void finalize()
        throws Throwable{
        System.err.println("VARAgent service is getting destroyed.");
        super.finalize();
    }

}
