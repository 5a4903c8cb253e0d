package com.t4l.awt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class VectorizerTest {
	/** The object written out as a Java object and read back, as a saved copy is. */
	private static Object readBack(Object object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(object);
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** A drawn line is saved as a .points resource and read back by SimpleVectorizer(InputStream). */
	@Test
	public void pointsSurviveTheTextFormat() throws Exception {
		SimpleVectorizer v = new SimpleVectorizer();
		v.addPoint(1.5f, 2f, 100L);
		v.addPoint(10f, -4.25f, 200L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		v.output(out, "");
		SimpleVectorizer read = new SimpleVectorizer(new ByteArrayInputStream(out.toByteArray()));
		// No tolerance: the text form must give back the exact floats, and 1.5 and −4.25 are exact
		// in binary.
		assertArrayEquals(v.getPoints(), read.getPoints(), 0f);
		// The times must survive as well as the points.
		assertArrayEquals(v.getTimes(null, 0), read.getTimes(null, 0));
	}

	/** PolygonVectorizer serializes itself as that text, through clear(String). */
	@Test
	public void polygonVectorizerSerializes() throws Exception {
		PolygonVectorizer v = new PolygonVectorizer();
		v.addPoint(0f, 0f, 1L);
		v.addPoint(5f, 5f, 2L);
		v.addPoint(9f, 0f, 3L);
		// Goes through Java serialization, not the text form written directly above.
		PolygonVectorizer read = (PolygonVectorizer) readBack(v);
		assertArrayEquals(v.getPoints(), read.getPoints(), 0f);
	}

	/** A freehand line read back from a saved copy still gives its shape. */
	@Test
	public void simpleVectorizerGivesItsShapeAfterSerializing() throws Exception {
		SimpleVectorizer v = new SimpleVectorizer();
		v.addPoint(0f, 0f, 1L);
		v.addPoint(10f, 0f, 2L);
		SimpleVectorizer read = (SimpleVectorizer) readBack(v);
		// The line is flat, so its bounds are 10 wide and 0 high.
		assertEquals(v.getShape(false).getBounds2D(), read.getShape(false).getBounds2D());
	}
}
