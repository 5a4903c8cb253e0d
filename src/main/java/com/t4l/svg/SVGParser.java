/*
 * Loads an SVG from a URL with Batik, builds its graphics tree and paints it onto a
 * VisualGraphics2D, whose canvas is returned. parse() calls loadDocument and then buildGVTTree,
 * passing the result through the doc field and receiving the tree in gvtRoot. Painting covers
 * composite children of canvas nodes under the root, and falls back to the whole tree when there
 * are none. A best-guess BatikFilter is attached so Batik gradients are translated as they are
 * drawn.
 */
package com.t4l.svg;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.graphics.VisualGraphics2D;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.CanvasGraphicsNode;
import org.apache.batik.gvt.CompositeGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class SVGParser {

	URL url;
	private GraphicsNode gvtRoot;
    private SVGDocument doc;
    private BridgeContext bridgeContext;
     
	 public SVGParser(URL svg) {
		url=svg;
	 }
	 
	 
	 /**
	  * Exceptions from loading or building are printed to standard error, not rethrown.
	  */
	 public VisualCanvas parse() {
	    try {
	    	loadDocument(url.toString());
			buildGVTTree();
		} catch (Exception e) {
						e.printStackTrace();
		}
	    VisualGraphics2D vg =new VisualGraphics2D(true);
	    vg.addFilter(new BatikFilter(true));
	    // Stays false unless at least one composite child is painted, which decides whether the
	    // whole tree is painted afterwards.
	    boolean painted=false;
		List l = gvtRoot.getRoot().getChildren();
	    for (int i=0;i<l.size();i++) {
	    	if (l.get(i) instanceof CanvasGraphicsNode) {
	    		
	    		CanvasGraphicsNode cgn = (CanvasGraphicsNode) l.get(i);
	    		List l2 = cgn.getChildren();
	    		for (int j=0;j<l2.size();j++) {
	    			// Logs each child's index and description to standard error, including
	    			// children that are not composites.
	    			System.err.println(j+": "+l2.get(j));	    		
	    			if (l2.get(j) instanceof CompositeGraphicsNode) {
	    				CompositeGraphicsNode gn= (CompositeGraphicsNode) l2.get(j);
	    				gn.paint(vg);
	    				painted=true;
	    			}
	    			
	    		}
	    	}
	    }
	    
	    
	  
	    
	    if (!painted) gvtRoot.paint(vg);
	    	
	    	
	    return vg.getCanvas();
	 }
	 
	 protected void loadDocument(String url) throws IOException {
	        // Create a document factory for the SVG files...
	        String parser = XMLResourceDescriptor.getXMLParserClassName();
	        SAXSVGDocumentFactory fact =
	            new SAXSVGDocumentFactory(parser);
	        // The parsed document is kept in doc for buildGVTTree, so this must run first.
	        doc = fact.createSVGDocument(url);
	    }
	 protected void buildGVTTree() {
	        // Build the GVT tree.
	        UserAgent agent = new UserAgentAdapter();
	        DocumentLoader loader = new DocumentLoader(agent);
	        bridgeContext = new BridgeContext(agent, loader);
	        // The dynamic state is set on the context before build() so the builder creates the
	        // tree under it.
	        bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
	        gvtRoot = (new GVTBuilder()).build(bridgeContext, doc);
	    }
}
