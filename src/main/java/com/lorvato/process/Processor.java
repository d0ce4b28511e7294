package com.lorvato.process;

import com.lorvato.ds.RedHarePackage;

/**
 * Handles one package received from the dispatcher. ProcessorManager creates the implementation
 * named by the user property "processor" through its no-arg constructor.
 */
public interface Processor {

    void process(RedHarePackage redHarePackage) throws Exception;

}
