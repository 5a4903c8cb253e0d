/*
 * Holds a map of values that many nodes of linked documents share, identified by a source context
 * and a numeric ID. Every creation path, whether from parsed XML, from given values, or from Java
 * deserialization through readResolve, goes through the weak-valued allMasters cache, so equal
 * keys resolve to one live instance. Instances can be written out as "master" XML resources whose
 * names embed the ID and a short random abbreviation of the context. The abbreviations are kept in
 * a static table that is shared across all instances.
 */
package com.t4l.tree;

import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.util.CollectionFactory;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.StaxFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;

/**
 * Represents the shared values for nodes in a linked document. The purpose of this class is to share data between nodes
 * within the tree (in memory).
 *
 */
public class MasterAttributes implements Serializable {
   // cache key, based on the sourceContext and the long id
   static final class MasterKey {

      /**
       * Together with idKey, this forms the identity of a master in allMasters; equals and
       * hashCode use only these two fields.
       */
      private final String contextKey;
      private final long idKey;

      public MasterKey(String contextKey, long idKey) {
         Preconditions.checkNotNull(contextKey);
         Preconditions.checkNotNull(idKey);
         this.contextKey = contextKey;
         this.idKey = idKey;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (!(obj instanceof MasterKey))
            return false;
         MasterKey other = (MasterKey) obj;

         return contextKey.equals(other.contextKey) && idKey == other.idKey;
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(contextKey, idKey);
      }

      @Override
      public String toString() {
         return Objects.toStringHelper(this).add("context", contextKey).add("id", idKey).toString();
      }
   }

   // values are weak so unused masters can be garbage collected
   static ConcurrentMap<MasterKey, MasterAttributes> allMasters = new MapMaker().weakValues().makeMap();

   private static final long serialVersionUID = 1L;

   /*
    * Creates a new MasterAttributes by parsing, or returns the cached equivalent.
    */
   public static MasterAttributes createMaster(StaxDocumentReader reader, DocumentNodeParseContext context) throws XMLStreamException {
      MasterAttributes parsed = new MasterAttributes(reader, context);
      return cacheMaster(parsed);
   }

   /*
    * Creates a new MasterAttributes by sourceContext (randomly generate id).
    */
   public static MasterAttributes createMaster(String contextKey, Map<String, Object> values) {
      // An ID of -1 tells the constructor to choose a random ID.
      return createMaster(contextKey, -1, values);
   }

   /*
    * Creates a new MasterAttributes by sourceContext and id.
    */
   public static MasterAttributes createMaster(String contextKey, long id, Map<String, Object> values) {
      // MasterKey rejects a null context, so null is replaced before the key is built.
      if (contextKey == null) contextKey = "";
      MasterAttributes master = new MasterAttributes(id, contextKey, values);
      return cacheMaster(master);
   }

   private static MasterAttributes cacheMaster(MasterAttributes parsed) {
      // attempt to cache the MasterAttributes
      MasterKey key = new MasterKey(parsed.sourceContext, parsed.id);
      // putIfAbsent is atomic on the concurrent map, so two threads creating the same key both
      // receive the first instance stored, and the loser's values are discarded.
      MasterAttributes previous = allMasters.putIfAbsent(key, parsed);
      if (previous != null) return previous;
      return parsed;
   }

   private static final Random RANDOM = new Random();
   long id;
   String sourceContext;

   Map<String, Object> map;

   /*
    * Constructs new MasterAttributes from the given values.
    */
   private MasterAttributes(long id, String source, Map<String, Object> map) {
      Preconditions.checkNotNull(map);
      this.sourceContext = source;
      // An explicit -1 is treated like "no ID" and also gets a random long.
      this.id = (id == -1 ? RANDOM.nextLong() : id);
      this.map = map;
   }

   /*
    * Constructs new MasterAttributes from parse.
    */
   private MasterAttributes(StaxDocumentReader reader, DocumentNodeParseContext context) throws XMLStreamException {
      // Skips events up to the first start element, which is expected to be the master element
      // carrying the id and sourcecontext attributes.
      while (!reader.nextEvent().isStartElement())
         ;

      Attribute idAttr = reader.currentEvent().asStartElement().getAttributeByName(QName.valueOf("id"));
      Attribute srcCtxtAttr = reader.currentEvent().asStartElement().getAttributeByName(QName.valueOf("sourcecontext"));
      id = Long.parseLong(idAttr.getValue());
      // Without a sourcecontext attribute, the master belongs to the parse context itself.
      // Otherwise the attribute text joined with the context key is mapped to an abbreviation, so
      // equal attribute values read under different contexts get different keys.
      if (srcCtxtAttr == null)
         sourceContext = context.getContextKey();
      else
         sourceContext = getAbbreviation(srcCtxtAttr.getValue() + context.getContextKey());

      map = CollectionFactory.<String, Object> getHashMap();
      DocumentAttributes.loadKeys(reader, context, map);
   }

   public Map<String, Object> asMap() {
      return Collections.unmodifiableMap(map);
   }

   public Object getValue(String key) {
      return map.get(key);
   }

   /**
    * Registers this master as a resource under its generated name and returns whatever the
    * resource manager returns for it. The writer runs later, when the manager asks for the
    * content.
    */
   public String exportToResource(final ResourceManager resourceManager, final DomDocument doc) {
      return resourceManager.addResource(getResourceName(), new ResourceWriter() {

         @Override
         public void outputResource(OutputStream out) throws IOException {
            try {

               XMLStreamWriter writer = StaxFactory.getStreamWriter(new OutputStreamWriter(out, Charsets.UTF_8.name()), Charsets.UTF_8.name());
               writer.writeStartDocument();
               writer.writeStartElement("master");
               writer.writeAttribute("id", Long.toString(id));
               writer.writeAttribute("sourcecontext", sourceContext);

               DocumentAttributes.outputTable(writer, resourceManager, map, doc);

               writer.writeEndElement(); // writes </master>
               writer.writeEndDocument();
               writer.flush();
               writer.close();
            } catch (XMLStreamException e) {
               // The stream writer's XMLStreamException is rethrown as the IOException the
               // interface allows, naming the master's ID.
               throw new IOException("Unable to output MasterAttributes: " + MasterAttributes.this.id);
            }
         }

         @Override
         public boolean isComparable() {
            return true;
         }
      });
   }

   /**
    * Maps each context string to its abbreviation; a Hashtable keeps individual gets and puts
    * synchronized.
    */
   private static final Map<String, String> abbreviationMap = new Hashtable<String, String>();

   /*
    * Constructs the resource name to reference: "master-id-abbreviation.xml", where the abbreviation stands for the context.
    */
   public static String createResourceName(long id, String context) {
      // For ID 42 and a context abbreviated to "qxzr", the name is "master-42-qxzr.xml".
      String stringID = getAbbreviation(context);

      return "master-" + id + "-" + stringID + ".xml";
   }

   private static String getAbbreviation(String key) {
      // The first request for a context creates its abbreviation, and later requests reuse it, so
      // a context keeps the same resource names for the life of the process.
      String abbrev = abbreviationMap.get(key);
      if (abbrev == null) {
         abbrev = generateNewAbbreviation();
         abbreviationMap.put(key, abbrev);
      }

      return abbrev;
   }

   /**
    * Starts at four letters (26^4 = 456,976 combinations) and grows by one after more than 5000
    * consecutive collisions, so generation keeps terminating as the table fills.
    */
   private static int contextToStringIDStringLength = 4;

   private static String generateNewAbbreviation() {
      int attempts = 0;
      while (true) {
         String s = "";
         for (int i = 0; i < contextToStringIDStringLength; i++) {
            char c = (char) ('a' + RANDOM.nextInt(26));
            s += c;
         }
         // Rejects a value already used for another context, keeping abbreviations one-to-one with
         // contexts.
         boolean contains = abbreviationMap.containsValue(s);
         if (!contains) return s;
         if (++attempts > 5000) {
            attempts = 0;
            contextToStringIDStringLength++;
         }
      }
   }

   private String getResourceName() {
      return createResourceName(id, sourceContext);
   }

   /**
    * Custom serialized form, read in the same order writeObject wrote it: ID, context string, then
    * the value map in DocumentAttributes' format.
    */
   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
      id = stream.readLong();
      sourceContext = (String) stream.readObject();
      map = DocumentAttributes.readObjectMapData(stream);
      // References in the map are resolved with no document supplied.
      DocumentAttributes.resolveReferences(map, null);
   }

   private Object readResolve() {
      // Replaces a deserialized copy with the cached master for the same key, if one exists, so
      // deserialization does not create duplicates of a shared master.
      MasterAttributes previous = allMasters.putIfAbsent(new MasterKey(sourceContext, id), this);
      if (previous != null) return previous;
      return this;
   }

   private void writeObject(ObjectOutputStream stream) throws IOException {
      stream.writeLong(id);
      stream.writeObject(sourceContext);
      // The resource name is passed along with the map so DocumentAttributes can write values with
      // reference to this master's resource.
      DocumentAttributes.writeObjectMapData(stream, map, true, getResourceName());
   }
}
