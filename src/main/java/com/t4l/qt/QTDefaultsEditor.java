/*
 * Swing editor for a properties file of saved QuickTime export settings. Open loads the file into
 * currentProperties and lists its keys in sorted order, and the side buttons act on the selected
 * key. Show Details applies the key's value to an exporter chosen from the key and opens that
 * exporter's settings dialog; with the checkbox ticked, the edited settings replace the value.
 * Duplicate and Delete change only the in-memory Properties, and nothing reaches disk until Save
 * to File stores the whole set.
 */
package com.t4l.qt;

import com.t4l.Application;
import com.t4l.animation.Animation;
import com.t4l.animation.DummyAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class QTDefaultsEditor {

    /**
     * Exists only for its static block, which passes the application's name strings to
     * Application.setApplication when the class initializes; the static field app triggers that.
     */
    static class DummyApp extends Application{
        static {
            setApplication("QTDefaultsEditor", "QTDE", "QTDefaultsEditor", 1);
        }
    }

    static {
        try {
            QTSession.open();
        } catch (Exception e) {}
    }

    static DummyApp app = new DummyApp();
    JFrame frame;
    JList list;
    DefaultListModel listModel;
    JCheckBox isSaving;
    /**
     * Maps each export key to its settings string; null until a file loads, and after a failed
     * load.
     */
    Properties currentProperties;


    public QTDefaultsEditor() {
        createWindow();
    }

    private void createWindow() {
        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuItem openItem = new JMenuItem("Open...");
        openItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseFile();
            }
        });

        JMenu fileMenu = new JMenu("File");
        fileMenu.add(openItem);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);

        frame.setJMenuBar(menuBar);

        frame.getContentPane().setLayout(new BorderLayout());

        listModel = new DefaultListModel();
        list = new JList(listModel);
        list.setPreferredSize(new Dimension(400,600));
        frame.getContentPane().add(list, BorderLayout.CENTER);

        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new BorderLayout());

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        actionPanel.add(topPanel, BorderLayout.NORTH);

        JButton show = new JButton("Show Details");
        show.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSettings();
            }
        });
        topPanel.add(show);
        topPanel.add(new JSeparator());

        JButton duplicate = new JButton("Duplicate");
        duplicate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                duplicate();
            }
        });
        topPanel.add(duplicate);


        JButton delete = new JButton("Delete");
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                delete();
            }
        });
        topPanel.add(delete);



        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        actionPanel.add(bottomPanel, BorderLayout.SOUTH);

        // When ticked, Show Details writes the dialog's settings back into currentProperties; they
        // still need Save to File to reach disk.
        isSaving = new JCheckBox("Saving Changes?");
        bottomPanel.add(isSaving);

        JButton save = new JButton("Save to File");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });
        bottomPanel.add(save);

        frame.getContentPane().add(actionPanel, BorderLayout.EAST);

        frame.pack();
        frame.setVisible(true);
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("/Users/jdoe/Documents/workspace/Pixie 2.1/source/com/t4l/qt"));
        chooser.showOpenDialog(frame);

        if(chooser.getSelectedFile() != null) {
            setFile(chooser.getSelectedFile());
        }
    }

    /**
     * If reading fails, currentProperties becomes null and updateList leaves the list showing the
     * previous keys.
     */
    private void setFile(File file) {
        try {
            currentProperties = new Properties();
            currentProperties.load(new FileInputStream(file));
        } catch (Exception e) {
            currentProperties = null;
        }
        updateList();
    }

    /**
     * With no loaded properties this does nothing; otherwise a fresh model is filled in TreeSet
     * key order and swapped in.
     */
    private void updateList() {
        if(currentProperties != null) {
            listModel = new DefaultListModel();
            TreeSet keys = new TreeSet(currentProperties.keySet());
            Iterator iter = keys.iterator();
            while(iter.hasNext()){
                listModel.addElement(iter.next());
            }
            list.setModel(listModel);
        }
    }

    private void showSettings() {
        // A key must be selected and must have at least four dot-separated parts; for a key such
        // as a.b.c.mov, the fourth part, mov, picks the exporter.
        String type = (String)list.getSelectedValue();

        String[] parts = type.split("\\.");

        String fileExtension = parts[3];

        try {
            // creator 'TVOD'; delete any existing file, no resource fork
            Movie movie = Movie.createMovieFile(new QTFile(FileManager.createTempFile()), 1414942532, -1879048192);


            Animation animation = new DummyAnimation();
            QTVideoData.addVideoTrack(movie, animation, null, new Vector());
            QTSoundData.addAudioEntryToMovie(QTUtils.getSilentWavEntry(), movie, true, null);


            MovieExporter exporter = MiscQT.createMovieExporter(fileExtension);

            // Stored values are an atom container's raw bytes kept as a string; this turns them
            // back into a handle for the exporter.
            AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(currentProperties.getProperty(type).getBytes()));

            exporter.setExportSettingsFromAtomContainer(ac);

            exporter.doUserDialog(movie, null, 0, 0);

            if(isSaving.isSelected()){
                // Encodes the exporter's current settings the same way they were read, bytes to
                // string, so the value can be stored under the same key.
                String s = new String(exporter.getExportSettingsFromAtomContainer().getBytes());

                currentProperties.setProperty(type, s);
            }

        } catch (Exception e) {
            ErrorManager.println(e);
        }
    }

    private void saveSettings() {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File("/Users/jdoe/Documents/workspace/Pixie 2.1/source/com/t4l/qt"));
        chooser.showSaveDialog(frame);

        if(chooser.getSelectedFile() != null) {
            try {
                // Writes every current key, including ones edited, duplicated or deleted since
                // loading, with an empty header comment.
                currentProperties.store(new FileOutputStream(chooser.getSelectedFile()), "");
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }

    private void delete() {
        list.getSelectedIndex();
        String selected = (String) list.getSelectedValue();

        currentProperties.remove(selected);

        updateList();
    }

    private void duplicate() {
        list.getSelectedIndex();
        String selected = (String) list.getSelectedValue();

        String selectedValue = currentProperties.getProperty(selected);

        // The dialog starts with the selected key as its text; entering a key that already exists
        // overwrites that key's value with the copied one.
        String newPropertyName = JOptionPane.showInputDialog("New preference name:", selected);

        // the dialog was cancelled
        if(newPropertyName == null) return;

        currentProperties.setProperty(newPropertyName, selectedValue);

        updateList();
    }


    /**
     * The session and preference managers are set up before the window is built on the event
     * dispatch thread.
     */
    public static void main(String[] args) {
        SessionManager.initialize("QTDefaultsEditor", 2, true);
        PreferenceManager.initialize("QTDefaultsEditor.prefs", null);

        MiscAWT.runInEventDispatchThread(true, new Runnable() {
            public void run() {
                new QTDefaultsEditor();
            }
        });
    }


}
