package com.t4l.collaboration.jms.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessage.CollaborationUserMessage;
import com.t4l.collaboration.jms.JMSCollaborationGroupListing;

import java.net.InetAddress;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * Two collaboration networks on this machine only: their discovery runs over an embedded broker's
 * vm:// transport (no multicast), the team's brokers listen on the loopback address.
 */
public class ActiveMQCollaborationNetworkTest {

  /** A shared team is listed on the other network, and its member joins once the host approves. */
  @Test(timeout = 30000)
  public void aPublishedTeamIsListedAndJoinedOnApproval() throws Exception {
    String broker = "vm://collaborationtest?broker.persistent=false&broker.useJmx=false";
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ActiveMQCollaborationNetwork host =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    ActiveMQCollaborationNetwork member =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    host.start();
    member.start();
    final CollaborationGroup team = host.publish("Team", "Id-Icons_0001_Puzzle.png", "Pixie", "4");
    team.addMessageListener((CollaborationMessage m) -> {
      if (m.getMessageType().equals(CollaborationUserMessage.USER_REQUESTING_TO_JOIN)) {
        try {
          team.sendMessage(m.getSource(), new CollaborationUserMessage(team.getSelf(),
              CollaborationUserMessage.USER_APPROVED_TO_JOIN, ""));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });

    List<JMSCollaborationGroupListing> listed = member.listAvailableGroups();
    while (listed.isEmpty()) {
      Thread.sleep(50);
      listed = member.listAvailableGroups();
    }
    assertEquals("Team", listed.get(0).getGroupName());
    CollaborationGroup joined = member.join(listed.get(0), null);
    assertNotNull(joined);
    assertEquals(team.getOwner(), joined.getOwner());
  }
}
