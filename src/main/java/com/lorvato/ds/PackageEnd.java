package com.lorvato.ds;

/**
 * One end of a package's route, named by its module ("frontend", "dispatcher").
 */
public class PackageEnd {

    private String endName;

    public PackageEnd(String endName) {
        this.endName = endName;
    }

    @Override
    public String toString() {
        return "PackageEnd{" +
                "endName='" + endName + '\'' +
                '}';
    }
}
