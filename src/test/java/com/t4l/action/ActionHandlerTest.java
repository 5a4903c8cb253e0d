package com.t4l.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.util.List;

import javax.swing.DefaultListModel;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.jms.JMSCollaborationGroupListing;
import com.t4l.collaboration.jms.impl.ActiveMQCollaborationNetwork;
import com.t4l.collaboration.jms.impl.ActiveMQCollaborationNetworkTest;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetValueAction;

/** A team's actions reach a member as bytes over the team's broker (vm://, no multicast). */
public class ActionHandlerTest {
  /**
   * Preferences are loaded once before the test, and the editor below takes
   * PreferenceManager.roaming.
   */
  @BeforeClass
  public static void preferences() {
    PreferenceManager.initialize("Pixie 4 Prefs.pref", null);
  }

  /** The host sets a name on a shape, the member does too; a value of a class no action carries is refused. */
  @Test
  public void aMemberPerformsTheHostsActionsButRefusesAForeignClass() throws Exception {
    // broker.persistent=false keeps the broker's messages in memory, and broker.useJmx=false
    // leaves out its JMX management. Both networks use this same URL, which is how the second
    // finds the first's team.
    String broker = "vm://actionhandlertest?broker.persistent=false&broker.useJmx=false";
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ActiveMQCollaborationNetwork host =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    final CollaborationGroup team = ActiveMQCollaborationNetworkTest.publishApprovingTeam(host);
    ActiveMQCollaborationNetwork other =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    List<JMSCollaborationGroupListing> listed = ActiveMQCollaborationNetworkTest.startAndList(other);
    // startAndList returns only once a listing exists, and this broker carries only the one
    // published team, so index 0 is that team.
    CollaborationGroup member = other.join(listed.get(0), null);

    VisualCanvas page = Pixie.createCanvas(new VisualImage(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB)));
    VisualShape shape = new VisualShape(new Rectangle2D.Double(10, 10, 100, 50));
    page.add(shape);
    // The editor is set on this manager before the host sends anything, so an arriving action has
    // a document to act on.
    ActionManager actions = new ActionManager(member);
    DocumentEditor editor = new DocumentEditor.DummyDocumentEditor(new Pixie3Document(page).getDocument(), null,
        new SimpleSelectionModel(), actions, PreferenceManager.roaming, null, null, null);
    actions.setDocumentEditor(editor);

    // The list model is sent first. Waiting below only for the later name action gives this one
    // time to arrive and be refused, which the assertNull then checks.
    team.sendAction(new SetValueAction(actions.newActionContext(), shape, "list", new DefaultListModel<String>(), null), editor);
    SetValueAction named = new SetValueAction(actions.newActionContext(), shape, "name", "Sun", null);
    team.sendAction(named, editor);
    actions.waitForAction(named.getActionID(), 20000);
    assertEquals("Sun", shape.getValue("name"));
    assertNull(shape.getValue("list"));
    member.close();
    team.close();
  }
}
