/*
 * Exports visual members to files on background threads, both from an editor menu item and from a
 * standalone batch entry point. The menu item's listener reduces the selection to root objects.
 * One visual member is exported as it is; several are cloned in document order and grouped. The
 * instance export picks an export type, and when that type ends in "button" it reshapes the member
 * into a button group with fixFile before the static export runs. The static export asks for a
 * destination when none is given, then writes a clone on a new thread that is registered in
 * exportThreads. main walks a chosen directory with fixFiles and joins those threads before it
 * exits.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscFileDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class ExportVisualMemberEditor extends Editor
{
  protected LocalizedMenuItem exportItem;

  /**
   * Export threads that have not yet finished, guarded by synchronizing on the list itself. A
   * thread is added before it starts and removes itself in its finally block, so main can join
   * whatever is still running.
   */
  private static final List<Thread> exportThreads = new ArrayList<Thread>();

  public ExportVisualMemberEditor(ApplicationFrame appFrame, String nameKey )
  {
    super( appFrame );
    this.exportItem = new LocalizedMenuItem( nameKey );
    this.exportItem.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Decisions are made on root objects only; a single root that is not a visual member is
        // reported by throwing.
        DocumentNode[] selection = selectionModel.getSelection();
        selection = DocumentNodeUtils.filterRootObjects( selection );
        if( ( selection.length == 1 ) && ( selection[0] instanceof VisualMember ) )
          export( (VisualMember) selection[0] );
        else if( selection.length == 1 )
          throw new RuntimeException( Strings.Get( "ExportVisualMemberEditor.ExportTypeError", selection[0].getClass().getName() ) );
        else
        {
          // With several roots the array is sorted, then each visual member is replaced by its
          // clone and every other node by null, so this one pass both counts and clones. For
          // example, [member A, text node X, member B] becomes [cloneA, null, cloneB] with ctr =
          // 2.
          selection =  DocumentNodeUtils.sort( selection );
          int ctr = 0;
          for( int i = 0; i < selection.length; i++ )
            if( selection[i] instanceof VisualMember )
            {
              ctr++;
              selection[i] = ( (VisualMember) selection[i] ).cloneNode();
            }
            else
              selection[i] = null;
          // The second pass copies the clones, in sorted order, into an array sized by the count;
          // instanceof skips the nulls.
          VisualMember[] s2 = new VisualMember[ctr];
          ctr = 0;
          for( int i = 0; i < selection.length; i++ )
            if( selection[i] instanceof VisualMember )
              s2[ctr++] = (VisualMember) selection[i];
          // The group is built from the clones, never from the selected document nodes.
          AbstractVisualGroup group = VisualGroup.factory.group( s2 );
          export( group );
        }
      }
    }   );
  }

  @Override
  public UpdateModel createUpdateModel()
  {
    return null;
  }

  public File getDefaultSaveDirectory()
  {
    return CoolShapes.findDefaultDirectory();
  }

  @SuppressWarnings("unused")
  protected String exportType( VisualMember m )
  {
    // Default type label, passed on as the file type; subclasses may return a different type per
    // member.
    return Strings.Get( "ExportVisualMemberEditor.3" );
  }

  protected void export( VisualMember v, File dest, JFrame host )
  {
    String type = exportType( v );
    // The suffix check ignores case, so a type of "Button" triggers button conversion and
    // "Snippet" does not.
    if( type.toLowerCase().endsWith( "button" ) )
      v = fixFile( v, true );
    export( v, dest, host, getDefaultSaveDirectory(), type );
  }

  /**
   * Recursively rewrites every .button and .snippet file under f and returns how many were handed
   * to export. A directory's children are visited first, and then its own name goes through the
   * same suffix checks.
   */
  protected static int fixFiles( File f, final JFrame frame, boolean changeSuffixToButton ) throws Exception
  {
    int sum = 0;
    if( f.isDirectory() )
    {
      File[] children = f.listFiles();
      for( int i = 0; i < children.length; i++ )
        sum += fixFiles( children[i], frame, changeSuffixToButton );
    }
    String s = f.getName().toLowerCase();
    // When converting, a ".snippet" file is renamed to ".button" first, using the lower-cased
    // name, so "Logo.snippet" becomes "logo.button".
    if( changeSuffixToButton && s.endsWith( ".snippet" ) )
    {
      int i = s.lastIndexOf( '.' );
      s = s.substring( 0, i ) + ".button";
      File renamed = new File( f.getParentFile(), s );
      f.renameTo( renamed );
      f = renamed;
    }
    s = f.getName().toLowerCase();
    if( s.endsWith( ".button" ) || s.endsWith( ".snippet" ) )
    {
      System.out.println( ">> " + f.getAbsolutePath() );
      VisualMember[] m = VisualMember.createVisualMember( f, null );
      // Each file must hold a single member; more than one is reported by throwing, which stops
      // the walk.
      if( m.length > 1 )
        throw new RuntimeException( "Unexpected format in \"" + f.getName() + "\"" );
      m[0] = fixFile( m[0], s.endsWith( "button" ) );
      // Passing f as the destination makes the static export skip its save dialog and overwrite
      // the file on a worker thread. The export type is the lower-cased suffix, so sum counts
      // files queued, not files written.
      export( m[0], f, frame, CoolShapes.findDefaultDirectory(), s.substring( s.lastIndexOf( "." ) + 1 ) );
      sum++;
    }
    return sum;
  }

  /**
   * Standalone batch converter: it asks for a directory, then whether snippets should become
   * buttons.
   */
  public static void main( String[] args )
  {
    PreferenceManager.initialize( "ExportVisualMemberEditor.prefs", null );
    JFrame frame = new JFrame();
    final JFileChooser fc = new JFileChooser();
    fc.setDialogType( JFileChooser.OPEN_DIALOG );
    fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
    int returnVal = fc.showOpenDialog( frame );
    File f = fc.getSelectedFile();
    returnVal = JOptionPane.showConfirmDialog( frame, Strings.Get( "ExportVisualMemberEditor.ConvertSnippetsToButtons" ) );
    // The chooser's result is overwritten, so a cancelled chooser is caught only through f being
    // null. "Yes" maps to OK_OPTION, which equals YES_OPTION, and gives convert = true; "No" gives
    // false.
    if( ( returnVal == JOptionPane.CANCEL_OPTION ) || ( returnVal == JOptionPane.CLOSED_OPTION ) || ( f == null ) )
    {
      System.out.println( "Cancelled" );
      return;
    }
    final boolean convert;
    if( returnVal == JOptionPane.OK_OPTION )
      convert = true;
    else
      convert = false;
    System.out.println( "Convert: " + convert );
    if( f != null )
    {
      try
      {
        returnVal = fixFiles( f, frame, convert );
        JOptionPane.showMessageDialog( frame, Strings.Get( "ExportVisualMemberEditor.SuccessfullyUpdated" ) + returnVal + Strings.Get( "ExportVisualMemberEditor.Files" ) );
      }
      catch( Throwable e )
      {
        e.printStackTrace();
        JOptionPane.showMessageDialog( frame, Strings.Get( "ExportVisualMemberEditor.Error" ) + e.getMessage() );
      }
      finally
      {
        // The pending threads are copied under the lock and joined outside it. Each thread removes
        // itself inside a synchronized block, so joining while holding the lock would leave that
        // thread blocked forever.
        Thread[] pending;
        synchronized( exportThreads )
        {
          pending = exportThreads.toArray( new Thread[0] );
        }
        for( int i = 0; i < pending.length; i++ )
        {
          try
          {
            pending[i].join();
          }
          catch( InterruptedException e )
          {
            // An interrupted join is not retried; the loop moves on to the next thread.
            Thread.yield();
          }
        }
        System.out.println( "Finished." );
        // Exits in every case, once the export threads have finished writing.
        System.exit( 0 );
      }
    }
  }

  /**
   * Always returns a group; a group member is cloned and a non-group member is cloned and wrapped,
   * so the caller's node is left untouched.
   */
  protected static VisualGroup fixFile( VisualMember member, boolean shouldConvertToButton )
  {
    if( ! ( member instanceof VisualGroup ) )
      member = VisualGroup.factory.createGroup( new VisualMember[]{ (VisualMember) member.cloneNode() } );
    else
      member = (VisualMember) member.cloneNode();
    VisualGroup g = (VisualGroup) member;
    System.out.println( "Created " + g.getClass().getName() );
    // Button conversion takes the union of the outlines of every group, shape and image child;
    // text and scroll-pane children do not add to it.
    if( shouldConvertToButton )
    {
      Area outline = null;
      for( int i = 0; i < g.getChildCount(); i++ )
      {
        VisualMember m = (VisualMember) g.getChildAt( i );
        if( ( m instanceof VisualGroup ) || ( m instanceof VisualShape ) || ( m instanceof VisualImage ) )
        {
          if( outline == null )
            outline = new Area( m.getOutline( true ) );
          else
            outline.add( new Area( m.getOutline( true ) ) );
        }
      }
      // Only scroll panes and text boxes whose bounds are not wholly inside that union get clipped
      // to it. With no group, shape or image child the union stays null and nothing is clipped.
      if( outline != null )
        for( int i = g.getChildCount() - 1; i >= 0; i-- )
        {
          VisualMember m = (VisualMember) g.getChildAt( i );
          if( ( ( m instanceof VisualScrollPane ) || ( m instanceof VisualTextBox ) ) &&
                  ( ! outline.contains( MiscAWT.getBounds( m.getOutline( true ), null, null ) ) ) )
            m.setClipping( outline );
        }
      g.setValue( "button", Boolean.TRUE );
    }
    // Converted and unconverted groups alike have cached shapes cleared, their renderer
    // invalidated and their outline recomputed before they are returned.
    g.clearCachedShapes( true );
    g.getRenderer().invalidate( g, null, false );
    g.getOutline( true );
    return g;
  }

  public static void export( final VisualMember v, final File dest, final Window host,
                             final File saveDirectory, final String exportType )
  {
    try
    {
      File destination = dest;
      String name = "Untitled";

      String exportAs = Strings.Get( "ExportVisualMemberEditor.ExportDialogTitle" );
      // The dialog appears only without a destination. The supplied save directory becomes the
      // dialog's default only when the dialog has no default yet.
      if( destination == null )
      {
        if( MiscFileDialog.getDefaultDirectory( exportAs ) == null )
        {
          final File d = saveDirectory;
          if( d != null )
            MiscFileDialog.setDefaultDirectory( exportAs, d );
        }
        destination = MiscFileDialog.saveFileDialog( destination,
                                                     host, 
                                                     exportAs,
                                                     name, 
                                                     exportType );
      }
      // A cancelled dialog throws UserCancelledException, which the outer catch swallows, so no
      // thread is started.
      if( destination == null )
        throw new UserCancelledException();
      final File save = destination;
      Thread thread = new Thread () {
        @Override
        public void run()
        {
          try
          {
            Thread.sleep( 20 );
          }
          catch( Exception e )
          {
            Thread.yield();
          }
          TaskDescription td = null;
          try
          {
            // The member is cloned when the worker runs, not when export is called, and that clone
            // is what gets preview support and is written.
            VisualMember copy = (VisualMember) v.cloneNode();
            // A progress task is created only when the host is an ApplicationFrame; otherwise td
            // stays null and the writer receives null.
            if( host instanceof ApplicationFrame )
            {
              String message = Strings.Get( "ExportVisualMemberEditor.ExportMessage" );
              ApplicationFrame a = (ApplicationFrame) host;
              td = a.createTaskDescription( message, message );
              td.setProgress( 0 );
              try
              {
                Thread.sleep( 50 );
              }
              catch( Exception e )
              {
                Thread.yield();
              }
            }
            copy.setSupportsPreview( true );
            DocumentWriter writer = new DocumentWriter();
            writer.write( save, td, copy, true );
          }
          catch( UserCancelledException e )
          {
          }
          catch( Exception e )
          {
            ErrorDialog.show( Strings.Get( "ExportVisualMemberEditor.ExportSaveError" ) + e.getLocalizedMessage() );
            ErrorManager.println( e );
          }
          finally
          {
            // The thread always unregisters, refreshes the shared file list and finishes any task,
            // whether the write succeeded, was cancelled or failed.
            synchronized( exportThreads )
            {
              exportThreads.remove( this );
            }
            CoolShapes.global.updateFiles();
            if( td != null )
              td.finish();
          }
        }
      };
      // Registration happens before start and before this method returns, so main's join loop
      // cannot miss a thread started by fixFiles.
      synchronized( exportThreads )
      {
        exportThreads.add( thread );
      }
      thread.start();
    }
    catch( UserCancelledException e )
    {
    }
    catch( Exception e )
    {
      ErrorDialog.show( Strings.Get( "ExportVisualMemberEditor.ExportSaveError" ) + e.getLocalizedMessage() );
      ErrorManager.println( e );
    }
  }

  protected void export( VisualMember v )
  {
    DocumentEditor docEditor = getDocumentEditor();
    // Without a document editor there is no host frame, and nothing is exported.
    if( docEditor == null )
      return;
    export( v, null, docEditor.getRootFrame() );
  }

  @Override
  public boolean acceptsSelection()
  {
    return acceptsAllInSelection( true );
  }

  @Override
  public boolean acceptsObject( DocumentNode obj )
  {
    if( obj instanceof VisualMember )
      return true;
    else
      return false;
  }

  @Override
  public JComponent[][] getComponents()
  {
    return new JComponent[][]{ new JComponent[0] };
  }

  @Override
  public void updateComponents()
  {
    // The item is enabled as soon as any selected node is a visual member; one text node plus one
    // member still enables it.
    Object[] obj = selectionModel.getSelection();
    int visualMemberCount = 0;
    for( int i = 0; i < obj.length; i++ )
      if( obj[i] instanceof VisualMember )
        visualMemberCount ++;
    exportItem.setEnabled( visualMemberCount > 0 );
  }

  @Override
  public void updateObjectMenu( JMenu menu )
  {
    // A separator is added only when the menu already has items.
    if( menu.getItemCount() > 0 )
      menu.addSeparator();
    menu.add( exportItem );
  }

  @Override
  public void updateEditorLocale(Locale l)
  {
    exportItem.updateLocale( l );
  }

}
