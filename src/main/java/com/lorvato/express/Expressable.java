/*
 * Contract for a sender that takes a package and returns an int status.
 */
package com.lorvato.express;

import com.lorvato.ds.RedHarePackage;

public interface Expressable {

    public int deliver(RedHarePackage redHarePackage);


}
