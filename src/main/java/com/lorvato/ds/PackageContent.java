package com.lorvato.ds;

import java.util.HashMap;

/**
 * One item of a package: a flat map of string keys to string values (msg_type, msg_content, ...).
 * Values that carry structure are JSON text, so Gson writes the item as a flat JSON object.
 */
public class PackageContent extends HashMap<String, String> {
}
