/*
 * Turns a document file or URL into a tree node. A DocumentResource opens the source: a file with
 * the suffix "xml" is read directly with a StAX reader, and anything else is read as an archive
 * that also yields a resource map. getDocumentNode then checks the resource's validity and a
 * caller-supplied type predicate before handing it to VisualMember.createVisualMember. The two
 * static factories choose a node class from the element's type and run each node they build
 * through the static deprecation filter list, which every factory instance shares.
 */
package com.t4l.visual;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.t4l.Cancellable;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.deprecated.AltTagDeprecationFilter;
import com.t4l.visual.deprecated.CanvasTimescaleFilter;
import com.t4l.visual.deprecated.CanvasTransitionFilter;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.visual.deprecated.LinkDeprecationFilter;
import com.t4l.visual.deprecated.ShadowDeprecationFilter;
import com.t4l.visual.deprecated.SnippetClippingFilter;
import com.t4l.visual.deprecated.StatesDeprecationFilter;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class DocumentNodeFactory
{
    /**
     * File names passed as the ignorable-file list. The no-argument constructor uses
     * ALL_PREVIEW_PNGS, so both preview images are listed.
     */
    public static final String PREVIEW_PNG = "preview.png";

    public static final String LARGE_PREVIEW_PNG = "large_preview.png";

    public static final String[] ALL_PREVIEW_PNGS =
        { "large_preview.png", "preview.png" };

    /**
     * Progress target handed to the archive reader. It may be null, as it is with the no-argument
     * constructor.
     */
    TaskDescription taskDescription;

    /**
     * Only the File path passes this flag on to the resource; URL loading does not take it.
     */
    boolean resolveFiles;

    /**
     * Passed to the readers as their previewIgnore list.
     */
    String[] ignorableFiles;

    boolean makeIndeterminate;

    /**
     * Passed to every reader this factory creates, so a load can be cancelled.
     */
    Cancellable cancellable;

    /**
     * Result of opening a source. Subclasses fill in type and loadContext, and isValid reports
     * whether a document reader was found. Callers must check isValid before using the other
     * fields.
     */
    public static abstract class DocumentResource
    {
        public String type;

        public DocumentNodeParseContext loadContext;

        public abstract boolean isValid();

        /**
         * Always builds a StaxDocumentResource; the file's suffix decides inside that constructor
         * whether it is read as plain XML or as an archive.
         */
        public static DocumentResource create(File f,
            TaskDescription tempTask, String[] previewIgnore,
            boolean resolveFile, Cancellable cancellable)
            throws IOException, XMLStreamException
        {
            return new StaxDocumentResource(f, tempTask, previewIgnore,
                resolveFile, cancellable);
        }

        public static DocumentResource create(URL url,
            TaskDescription td, String[] previewIgnore, Cancellable cancellable)
            throws Exception
        {
            return new StaxDocumentResource(url, td, previewIgnore, 
                cancellable);
        }
    }

    public static class StaxDocumentResource extends DocumentResource
    {
        /**
         * Set only on the archive path; for a plain .xml file it stays null.
         */
        private XMLZipSaxReader reader;

        public StaxDocumentReader docReader;

        /**
         * Assigned only by the URL constructor, so resources opened from a File build their parse
         * context with a null context URL.
         */
        private String contextURL;

        public StaxDocumentResource(File f, TaskDescription tempTask,
            String[] previewIgnore, boolean resolveFile, Cancellable cancellable)
            throws IOException, XMLStreamException
        {
            // The equals check is case-sensitive on whatever getSuffix returns; any other suffix
            // falls through to the archive reader.
            if (MiscIO.getSuffix(f).equals("xml"))
            {
                // A plain XML file carries no resources, so its parse context has an empty map.
                docReader = new StaxDocumentReader(f);
                type = docReader.getDocumentType();
                loadContext = new DocumentNodeParseContext(contextURL, new HashMap<String, URL>());
            }
            else
            {
                reader = new XMLZipSaxReader(f, tempTask, previewIgnore,
                    cancellable);
                initZip();
            }
        }

        public StaxDocumentResource(URL url, TaskDescription td,
            String[] previewIgnore, Cancellable cancellable) throws Exception
        {
            // toURI can throw URISyntaxException, which is one reason this constructor declares
            // throws Exception.
            contextURL = url.toURI().toString();
            reader = new XMLZipSaxReader(url, -1, td, previewIgnore,
                cancellable);
            initZip();
        }

        /**
         * read() must run before getDocumentReader. If the archive holds no document, the method
         * returns early and leaves type and loadContext null, so isValid reports false.
         */
        private void initZip() throws IOException
        {
            reader.read();
            docReader = reader.getDocumentReader();
            if (docReader == null) return;
            type = docReader.getDocumentType();
            loadContext = new DocumentNodeParseContext(contextURL, reader
                .getResourceMap());
        }

        @Override
        public boolean isValid()
        {
            return docReader != null;
        }
    }
    
    /**
     * Filters run in this array order on every node the static factories return; a later filter
     * sees the changes made by the earlier ones.
     */
    static DeprecationFilter[] depFilters = { new AltTagDeprecationFilter(),
        new StatesDeprecationFilter(), new CanvasTimescaleFilter(),
        new ShadowDeprecationFilter(), new LinkDeprecationFilter(),
        new CanvasTransitionFilter(), new SnippetClippingFilter() };

    public DocumentNodeFactory()
    {
        // The defaults are no progress reporting, resolved files, both preview PNGs ignored, an
        // indeterminate flag of true and no cancellation.
        this(null, true, ALL_PREVIEW_PNGS, true, null);
    }

    public DocumentNodeFactory(TaskDescription taskDescription,
        boolean resolveFiles, String[] ignorableFiles,
        boolean makeIndeterminate, Cancellable cancellable)
    {
        this.taskDescription = taskDescription;
        this.resolveFiles = resolveFiles;
        this.ignorableFiles = ignorableFiles;
        this.makeIndeterminate = makeIndeterminate;
        this.cancellable = cancellable;
    }
    
    public DocumentNode getDocumentNode(URL url)
        throws Exception
    {
        return getDocumentNode(url, ANY_TYPE);
    }
    
    public DocumentNode getDocumentNode(File f) throws IOException,
        XMLStreamException
    {
        return getDocumentNode(f, ANY_TYPE);
    }

    /**
     * Opening the resource happens before the predicate is tested, so even a rejected type pays
     * the full read of the source.
     */
    public DocumentNode getDocumentNode(URL url, Predicate<? super String> typePredicate) 
        throws Exception
    {
        DocumentResource info = DocumentResource.create(url, 
            taskDescription, ignorableFiles, cancellable);
        return getDocumentNode(info, typePredicate);
    }
    
    public DocumentNode getDocumentNode(File f, 
        Predicate<? super String> typePredicate) 
        throws IOException, XMLStreamException
    {
        DocumentResource info = DocumentResource.create(f, taskDescription,
            ignorableFiles, resolveFiles, cancellable);
        return getDocumentNode(info, typePredicate);
    }

    public DocumentNode getDocumentNode(DocumentResource info, 
        Predicate<? super String> typePredicate)
    {
        // A null result covers three cases: no document reader, a type the predicate rejects, or a
        // type VisualMember does not support. Callers cannot tell these cases apart.
        if (!info.isValid()) return null;
        if (!typePredicate.apply(info.type)) return null;
        if (VisualMember.supportsXMLType(info.type))
        {
            return VisualMember.createVisualMember(info, null);
        } else
        {
            return null;
        }
    }

    /**
     * Accepts exactly the types VisualMember.supportsXMLType accepts.
     */
    public static final Predicate<String> MEMBER_TYPE = 
        new Predicate<String>()
    {
        @Override
        public boolean apply(String arg)
        {
            if (VisualMember.supportsXMLType(arg))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    };
    
    /**
     * Exact, case-sensitive match on "canvas". A null type gives false rather than an exception.
     */
    public static final Predicate<String> CANVAS_TYPE = 
        new Predicate<String>()
    {
        @Override
        public boolean apply(String arg)
        {
            return "canvas".equals(arg);
        }
    };
    
    public static final Predicate<String> ANY_TYPE = 
        Predicates.alwaysTrue();
    
    /**
     * Accepts a type if either predicate accepts it, so canvas documents pass here even when they
     * are not member types.
     */
    public static final Predicate<String> CANVAS_OR_MEMBER_TYPE =
        Predicates.or(CANVAS_TYPE, MEMBER_TYPE);
    
    /**
     * This convenience method will return a VisualMember loaded from the file
     * argument, if it contains one.
     */
    public VisualMember getVisualMember(File f) throws IOException,
        XMLStreamException
    {
        // The cast holds because MEMBER_TYPE lets through only types that VisualMember supports;
        // any other type yields null, which casts without error.
        return (VisualMember) getDocumentNode(f, MEMBER_TYPE);
    }

    /**
     * This convenience method will return a VisualMember loaded from the URL
     * argument, if it contains one.
     */
    public VisualMember getVisualMember(URL url) throws Exception
    {
        return (VisualMember) getDocumentNode(url, MEMBER_TYPE);
    }

    /**
     * Copies the array into one that is one slot longer and puts the new filter last. For example,
     * the seven built-in filters become eight, with the new filter at index 7. The change affects
     * every later load in the process.
     */
    public static void addDeprecationFilter(DeprecationFilter filter)
    {
        DeprecationFilter[] extended = new DeprecationFilter[depFilters.length + 1];
        for (int i = 0; i < depFilters.length; i++)
        {
            extended[i] = depFilters[i];
        }
        extended[depFilters.length] = filter;
        depFilters = extended;
    }

    static void filterDeprecatedFeatures(DocumentNode m, String creator,
        String creatorVersion, WarningContainer warningContainer)
    {
        for (int i = 0; i < depFilters.length; i++)
        {
            depFilters[i].filter(m, creator, creatorVersion, warningContainer);
        }
    }

    /**
     * Builds a member from a parsed tag tree. The type comes from a child "type" tag, and it is
     * lowercased, so "Shape" and "SHAPE" both reach the shape branch.
     */
    public static VisualMember createVisualMember(XMLTag tag,
        Map<String, URL> resourceTable, TaskDescription td)
    {
        XMLTag type = tag.getTag("type");
        if (type == null) { throw new IllegalArgumentException(
            "The XML object provided didn't declare what object type it is."); }
        String t = type.getValue().toLowerCase();
        // Progress is updated only when the offset is below the maximum. With a maximum of 1000,
        // an offset of 400 sets progress to 400, while an offset of 1200 leaves progress
        // unchanged.
        if (td != null && !td.isIndeterminate())
        {
            int offset = XMLTag.getOffsetFromRoot(tag);
            if (offset < td.getMaximum())
            {
                td.setProgress(offset);
            }
        }
        VisualMember returnValue = null;
        if (t.equals("shape"))
        {
            returnValue = new VisualShape(tag, resourceTable, td);
        } else if (t.equals("table"))
        {
            returnValue = new VisualTable(tag, resourceTable, td);
        } else if (t.equals("image"))
        {
            returnValue = new VisualImage(tag, resourceTable, td);
        } else if (t.equals("imageselection"))
        {
            returnValue = new ImageSelection(tag, resourceTable, td);
        } else if (t.equals("text"))
        {
            returnValue = new VisualTextBox(tag, resourceTable, td);
        } else if (t.equals("group") || t.equals("netcast"))
        {
            returnValue = VisualGroup.factory.read(tag, resourceTable, td);
        } else if (t.equals("animation"))
        {
            returnValue = VisualAnimationMember.read(tag, resourceTable, td);
        } else if (t.equals("bubble"))
        {
            returnValue = VisualBubble.readBubble(tag, resourceTable, td);
        } else if (t.equals("box"))
        {
            returnValue = VisualShape.convertVisualBox(tag, resourceTable, td);
        } else if (t.equals("scroll"))
        {
            returnValue = VisualScrollPane.read(tag, resourceTable, td);
        } else if (t.equals("netcast_channel"))
        {
            returnValue = new VisualNetcastChannel(tag, resourceTable, td);
        } else if (t.equals("netcast_episode"))
        {
            returnValue = new VisualNetcastEpisode(tag, resourceTable, td);
        } else if (t.equals("swf"))
        {
            returnValue = new VisualSWFMember(tag, resourceTable, td);
        } else if (t.equals("t4lconnect_web_object"))
        {
            returnValue = new VisualWebBrowserMember.T4LConnect(tag, 
                resourceTable, td);
        } else if (t.equals("teachertube_web_object"))
        {
            returnValue = new VisualWebBrowserMember.TeacherTube(tag,
                resourceTable, td);
        } else if (t.equals("wixie_web_object"))
        {
            returnValue = new VisualWebBrowserMember.Wixie(tag, 
                resourceTable, td);
        } else if (t.equals("youtube_web_object"))
        {
            returnValue = new VisualWebBrowserMember.YouTube(tag, resourceTable,
                td);
        }
        if (returnValue != null)
        {
            // This path has no creator information, so the filters receive null creator and
            // version, and td is also passed as the warning sink.
            filterDeprecatedFeatures(returnValue, null, null, td);
            return returnValue; 
        }
        
        throw new IllegalArgumentException(
            "The XML object provided an unsupported type: \"" + t
            + "\".  I don't know how to interpret this object.");
    }
    
    /**
     * Any type whose built node is not a VisualMember fails the isInstance check in
     * createDocumentNode with an "incorrect context" exception.
     */
    public static VisualMember createVisualMember(StaxDocumentReader docReader, 
        DocumentNodeParseContext context,
        TaskDescription td)
    {
        return createDocumentNode(docReader, context, td, null, 
            VisualMember.class);
    }

    public static DocumentNode createDocumentNode(StaxDocumentReader docReader,
        DocumentNodeParseContext context,
        TaskDescription td)
    {
        return createDocumentNode(docReader, context, td, null, 
            DocumentNode.class);
    }
    
    /**
     * Reads one node from a StAX stream. The type and resource come from the attributes of the
     * current element, or of the first start element when the stream has not yet reached one.
     * classOfChildren limits which node classes the caller accepts. thumbnailSize reaches only the
     * chapter and pixie3 constructors.
     */
    public static <T extends DocumentNode> T createDocumentNode(
        StaxDocumentReader docReader, 
        DocumentNodeParseContext context,
        TaskDescription td, Dimension thumbnailSize, Class<T> classOfChildren)
    {
        String type = "undefined";
        String resource = null;
        if (docReader.currentEvent() == null || 
            docReader.currentEvent().isStartDocument())
        {
            // no current element yet: skip ahead to the first start element.
            readFirstElement:
            try
            {
                XMLEvent event;
                do
                {
                    // If the stream ends before any start element, the labelled break leaves type
                    // as "undefined" and resource null. The method then ends in the
                    // unsupported-type exception, and an XMLStreamException caught below leads to
                    // the same result.
                    if (!docReader.hasNext()) break readFirstElement;
                    event =  docReader.nextEvent();
                } while (!event.isStartElement());
                type = XMLUtils.getAttribute(event, "type");
                resource = XMLUtils.getAttribute(event, "resource", null);
            }
            catch (XMLStreamException e) { }
        }
        else
        {
            // The reader already sits on an element, so its attributes are read without advancing
            // the stream.
            type = XMLUtils.getAttribute(docReader.currentEvent(), "type");
            resource = XMLUtils.getAttribute(docReader.currentEvent(), 
                "resource", null);
        }
        if (td != null && !td.isIndeterminate())
        {
            // Progress here is measured by the reader's stream position rather than by a tag
            // offset, with the same below-maximum rule as the tag path.
            int offset = docReader.currentPosition();
            if (offset < td.getMaximum())
            {
                td.setProgress(offset);
            }
        }
        DocumentNode returnValue = null;
        boolean printErrors = true;
        // Only chapter, pixie3 and audiotrack are matched ignoring case. All other types must
        // match exactly, so "Canvas" is unsupported while "CHAPTER" is accepted.
        if (type.equalsIgnoreCase("chapter"))
        {
            returnValue = new VisualCanvasGroup(docReader, context,
                thumbnailSize, false, td);
        } else if (type.equalsIgnoreCase("pixie3"))
        {
            returnValue = new Pixie3Document(docReader, context,
                thumbnailSize, false, td);
        } else if (type.equalsIgnoreCase("audiotrack"))
        {
            returnValue = new AudioTrack(docReader, context, td);
        } else if (type.equals("canvas"))
        {
            returnValue = new VisualCanvas(docReader, resource, context,
                printErrors, td, null);
        } else if (type.equals("transitionCanvas"))
        {
            returnValue = new TransitionCanvas(docReader, resource, context,
                printErrors, td, null);
        } else if (type.equals("audio"))
        {
            returnValue = new AudioEntry(docReader, context, td);
        } else if (type.equals("shape"))
        {
            returnValue = new VisualShape(docReader, context, td);
        } else if (type.equals("table"))
        {
            returnValue = new VisualTable(docReader, context, td);
        } else if (type.equals("image"))
        {
            returnValue = new VisualImage(docReader, context, td);
        } else if (type.equals("text"))
        {
            returnValue = new VisualTextBox(docReader, context, td);
        } else if (type.equals("group") || type.equals("netcast"))
        {
            returnValue = VisualGroup.factory.read(docReader, context, td);
        } else if (type.equals("animation"))
        {
            returnValue = VisualAnimationMember.read(docReader, 
                context, td);
        } else if (type.equals("bubble"))
        {
            returnValue = VisualBubble.readBubble(docReader, context,
                td);
        } else if (type.equals("box"))
        {
            returnValue = VisualShape.convertVisualBox(docReader, 
                context, td);
        } else if (type.equals("scroll"))
        {
            returnValue = VisualScrollPane.read(docReader, context,
                td);
        } else if (type.equals("netcast_channel"))
        {
            returnValue = new VisualNetcastChannel(docReader, context, td);
        } else if (type.equals("netcast_episode"))
        {
            returnValue = new VisualNetcastEpisode(docReader, context, td);
        } else if (type.equals("swf"))
        {
            returnValue = new VisualSWFMember(docReader, context, td);
        } else if (type.equals("t4lconnect_web_object"))
        {
            returnValue = new VisualWebBrowserMember.T4LConnect(docReader, 
                context, td);
        } else if (type.equals("teachertube_web_object"))
        {
            returnValue = new VisualWebBrowserMember.TeacherTube(docReader, 
                context, td);
        } else if (type.equals("wixie_web_object"))
        {
            returnValue = new VisualWebBrowserMember.Wixie(docReader, context, td);
        } else if (type.equals("youtube_web_object"))
        {
            returnValue = new VisualWebBrowserMember.YouTube(docReader, context,
                td);
        } else if (type.equals("iframe"))
        {
            returnValue = new VisualIFrameMember(docReader, context, td);
        } else if (type.equals("movie"))
        {
            // video.
            returnValue = new VisualTreeAnimation(docReader, context, td);
        } else if (type.equals("imageselection"))
        {
            returnValue = new ImageSelection(docReader, context, td);
        }
        if (returnValue != null)
        {
            // Only a node of a supported type reaches this check. It must still be an instance of
            // the requested class; otherwise the node is discarded and an exception is thrown.
            if (!classOfChildren.isInstance(returnValue))
            {
                throw new IllegalArgumentException(
                    "The XML object provided a supported type in an incorrect " +
                    "context: \"" + type + "\"");                
            }
            
            // Unlike the tag path, the filters here receive the creator and creator version
            // recorded by the document reader.
            filterDeprecatedFeatures(returnValue, 
                docReader.getCreator(), docReader.getCreatorVersion(), td);
            return classOfChildren.cast(returnValue);
        }
        
        // Reached when no branch matched, including the "undefined" default left when no start
        // element was read.
        throw new IllegalArgumentException(
            "The XML object provided an unsupported type: \"" + type
            + "\".  I don't know how to interpret this object.");
    }
}
