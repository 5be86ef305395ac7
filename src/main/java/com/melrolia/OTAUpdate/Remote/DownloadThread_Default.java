/*
 * Subclass that adds nothing; GetInstance returns it for unrecognized server types.
 */
package com.melrolia.OTAUpdate.Remote;

public class DownloadThread_Default extends DownloadThread {

    protected  DownloadThread_Default(){
        super();
    }

}
