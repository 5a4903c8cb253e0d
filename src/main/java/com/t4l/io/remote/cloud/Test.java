/*
 * Manual run against the cloud service: main builds an account, connects, prints a directory
 * listing and disconnects, in that order, because every step after init uses the Cloud that init
 * creates. Each step catches its own exception, prints it and returns false, and main ignores
 * those results.
 */
package com.t4l.io.remote.cloud;

import com.t4l.Application;
import com.t4l.io.remote.RemoteFile;

import javax.swing.JFrame;

/**
 * Simple test class
 */
public class Test extends Application.StubApplication {

    /**
     * Set by init; login, dir and logout use it afterwards.
     */
    Cloud cloud;

    public Test(String name) {
        super(name);
    }

    private boolean init() {
        CloudAccount ca = new CloudAccount("test");
       ca.setUser("user@mail.example");
       ca.setPassword("password");
        try {
            cloud = new Cloud(null, ca);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean login() {
        try {
            cloud.connect(null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean logout() {
        try {
            cloud.quit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean dir() {

        try {
            // Every entry is cast to CloudRemoteFile, so a listing that holds another RemoteFile
            // type ends in a ClassCastException, which is caught below.
            RemoteFile[] files = cloud.dir(null);
            for (int i = 0; i < files.length; i++) {
                CloudRemoteFile cf = (CloudRemoteFile) files[i];
                System.out.println("  " + i + ": " + cf.getName() + " "
                        + cf.getId() + " " + cf.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    private boolean cloudFileDialog() {
        // Opens the dialog on a new, otherwise empty frame.
        CloudFileDialog cfd = new CloudFileDialog(new JFrame());
        cfd.setVisible(true);
        return true;
    }

    public static void main(String[] args) {

        Test t = new Test("cloud_test");
        t.init();
        t.login();
        t.dir();

        t.logout();

        System.exit(0);
    }

}
