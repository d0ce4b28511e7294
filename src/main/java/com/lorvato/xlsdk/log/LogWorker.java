/*
 * Collects log entries from static calls and hands them to a background queue for delivery. init
 * stores the fixed context fields and creates and starts a LogWorkerQueue. It must run before any
 * info, error or fatal call, because while logging is enabled those calls throw
 * NullPointerException if no queue exists. Each public call checks the enable flag, then
 * sendContent builds a LogContent from the per-call fields, and sendLog wraps it in a LogMessage
 * stamped with the stored context and queues it. All state is static, so every caller shares one
 * context and the current queue.
 */
package com.lorvato.xlsdk.log;

public class LogWorker {
    /**
     * Assigned only in init, so it stays null until then; every logging method checks this to
     * detect a missing init.
     */
    private static LogWorkerQueue mLogQueue;

    /**
     * Every logging method checks this first, so when it is false the call returns before the init
     * check and nothing is built or queued.
     */
    private static boolean sEnable = true;

    private static String localDir = "lorvato";
    private static String sVersion = "";
    private static String sModule = "";
    private static String sIp = "";
    private static String sMemberId = "";
    private static String sDeviceId = "";
    private static String sEnvironment = "";
    private static String sServerEnv = "";
    private static String sPackageName = "";

    /**
     * Each value is stored as given, so a null here passes into every LogMessage built afterwards.
     */
    public static void init(String ip, String newModule, String newVersion, String packageName, String deviceId,
                            String memberId, String environment, String server_env) {
        sIp = ip;
        sModule = newModule;
        sVersion = newVersion;
        sDeviceId = deviceId;
        sPackageName = packageName;
        sMemberId = memberId;
        sEnvironment = environment;
        sServerEnv = server_env;

        mLogQueue = new LogWorkerQueue();
        mLogQueue.start();
    }

    /*
    @Param:log开关,true为打开,false为关闭
     */
    public static void setEnable(boolean enable) {
        sEnable = enable;

    }

    /*
    @Param:methodName为方法名称(或者TAG),message为消息内容
     */
    public static void info(String methodName, String message) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }
        // Empty strings fill type, code, description and error module, so this short form still
        // sets every content field.
        sendContent("INFO", methodName, message, "", "", "","");
    }

    /*
   * @Param:methodName为方法名称(或者TAG)
   *        message为信息内容
   *        type为类型
   *        code为错误code
   *        description为错误描述
   */
    public static void info(String methodName, String message, String type, String code, String description) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }

        sendContent("INFO", methodName, message, type, code, description,"");

    }

    /*
    @Param:methodName为方法名称(或者TAG)
     */
    public static void error(String methodName, String message) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }
        sendContent("Error", methodName, message, "", "", "","");
    }

    /*
    @Param:methodName为方法名称(或者TAG),message为消息内容
     */
    public static void error(String methodName, String message, String type, String code, String description) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }

        sendContent("Error", methodName, message, type, code, description,"");
    }

    /*
    @Param:methodName为出错的模块,message为消息内容
     */
    public static void fatal(String methodName, String message) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }

        // In this short form the name passed as methodName is stored as the error module and the
        // method name is left empty; for example fatal("pay", "timeout") yields methodName "" and
        // errorModule "pay".
        sendContent("Fatal", "", message, "", "", "",methodName);
    }

    /*
   @Param:model为出错的模块
    */
    public static void fatal(String methodName, String message, String type, String code, String description, String model) {
        if (!sEnable) {
            return;
        }

        if (mLogQueue == null) {
            throw new NullPointerException("Must call init method first!");
        }

        sendContent("Fatal", methodName, message, type, code, description,model);
    }

    /**
     * Version and module come from the stored context, while the other fields are copied from the
     * caller unchanged.
     */
    private static void sendContent(String level, String methodName, String message, String type, String code, String description,String errorModule) {
        LogContent content = new LogContent();

        content.setVersion(sVersion);
        content.setModule(sModule);

        content.setMethodName(methodName);
        content.setMessage(message);
        content.setType(type);
        content.setCode(code);
        content.setErrorModule(errorModule);
        content.setDescription(description);

        sendLog(level, content);
    }

    private static void sendLog(String level, LogContent logContent) {
        try {
            // The level string is matched exactly, case included, so "INFO", "Error" and "Fatal"
            // are the only values that set a level; any other string leaves it unset.
            LogMessage logMessage = new LogMessage();

            //判断日志等级
            switch (level) {
                case "INFO":
                    logMessage.setLevel("INFO");
                    break;
                case "Error":
                    logMessage.setLevel("Error");
                    break;
                case "Fatal":
                    logMessage.setLevel("Fatal");
                    break;
            }

            logMessage.setModule(sModule);
            logMessage.setDeviceId(sDeviceId);
            logMessage.setMemberId(sMemberId);
            logMessage.setEnvironment(sEnvironment);
            logMessage.setServerEnv(sServerEnv);
            logMessage.setVersion(sVersion);
            logMessage.setIp(sIp);
            logMessage.setPackageName(sPackageName);

            logMessage.setContent(logContent);

            // This only enqueues the message. Serialising and delivery happen on the worker
            // thread, so the caller does not wait for delivery.
            mLogQueue.add(logMessage);
        } catch (ExceptionInInitializerError e) {
            System.out.println("sendLog(),ExceptionInInitializerError:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("sendLog(),Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    //设置根目录
    public static void setLocalDir(String dir) {
        localDir = dir;
    }

    //获取存放日志目录的根目录
    public static String getRootPath() {
        return "";
    }

    /**
     * Only messages built after this call carry the new member id; messages already queued keep
     * the old string.
     */
    public static void setsMemberId(String meberId) {
        sMemberId = meberId;
    }

}
