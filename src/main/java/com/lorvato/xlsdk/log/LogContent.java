/*
 * Carries the details of one log entry, nested as the content of LogMessage. It has only setters,
 * so the values are read solely by Gson's reflection. Fields that are never set stay null, and
 * Gson by default leaves null fields out of the JSON.
 */
package com.lorvato.xlsdk.log;

/**
 * The "content" part of a remote log message; Gson writes the fields by name.
 */
public class LogContent {
    private String version;
    private String module;
    private String methodName;
    private String message;
    private String type;
    /**
     * code is text, so a numeric error code must be converted to a string before it is set.
     */
    private String code;
    private String errorModule;
    private String description;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setErrorModule(String errorModule) {
        this.errorModule = errorModule;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
