package com.t4l.collaboration.jms.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.CollaborationMessage.CollaborationUserMessage;
import com.t4l.collaboration.jms.JMSCollaborationGroupListing;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * Collaboration networks on this machine only: their discovery runs over an embedded broker's
 * vm:// transport (no multicast), the team's brokers listen on the loopback address.
 */
public class ActiveMQCollaborationNetworkTest {

  /**
   * A shared team is listed on the other networks, its two members join once the host approves,
   * and the team's brokers stop once the host stops sharing.
   */
  @Test(timeout = 30000)
  public void aPublishedTeamIsJoinedOnApprovalAndItsBrokersStopWhenClosed() throws Exception {
    String broker = "vm://collaborationtest?broker.persistent=false&broker.useJmx=false";
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ActiveMQCollaborationNetwork host =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    final CollaborationGroup team = publishApprovingTeam(host);

    for (int i = 0; i < 2; i++) {
      ActiveMQCollaborationNetwork member =
          new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
      List<JMSCollaborationGroupListing> listed = startAndList(member);
      assertEquals("Art Club", listed.get(0).getGroupName());
      CollaborationGroup joined = member.join(listed.get(0), null);
      assertNotNull(joined);
      assertEquals(team.getOwner(), joined.getOwner());
    }

    team.close();
    long deadline = System.currentTimeMillis() + 15000;
    for (InetSocketAddress server : new InetSocketAddress[] {team.getHostAddress(),
        team.getResourceAddress()}) {
      while (true) {
        try (Socket s = new Socket(server.getAddress(), server.getPort())) {
          if (System.currentTimeMillis() > deadline) {
            fail("the team's broker still listens at " + server);
          }
          Thread.sleep(200);
        } catch (IOException stopped) {
          break;
        }
      }
    }
  }
  /**
   * The host keeps a persistent copy of a member's resource; after that member leaves, the host
   * serves its copy to a member that asks for the resource.
   */
  @Test(timeout = 30000)
  public void aPersistentCopyIsServedAfterItsPublisherLeaves() throws Exception {
    String broker = "vm://resourcetest?broker.persistent=false&broker.useJmx=false";
    InetAddress loopback = InetAddress.getLoopbackAddress();
    ActiveMQCollaborationNetwork host =
        new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
    final CollaborationGroup team = publishApprovingTeam(host);
    CollaborationGroup[] members = new CollaborationGroup[2];
    for (int i = 0; i < 2; i++) {
      ActiveMQCollaborationNetwork member =
          new ActiveMQCollaborationNetwork(new ActiveMQConnectionFactory(broker), loopback);
      List<JMSCollaborationGroupListing> listed = startAndList(member);
      members[i] = member.join(listed.get(0), null);
    }

    members[0].publishResource("images", "puzzle", new CollaborationResourceGenerator() {
      public Serializable getResource() {
        return "puzzle pixels";
      }
      public boolean isUniversal() {
        return false;
      }
      public boolean isPersistent() {
        return true;
      }
    });
    assertEquals("puzzle pixels", team.getResource("images", "puzzle"));
    members[0].close();
    assertEquals("puzzle pixels", members[1].getResource("images", "puzzle"));
    members[1].close();
    team.close();
  }

  /** Starts the host and publishes the "Art Club" team, whose owner approves each request to join. */
  public static CollaborationGroup publishApprovingTeam(ActiveMQCollaborationNetwork host)
      throws Exception {
    host.start();
    final CollaborationGroup team = host.publish("Art Club", "Id-Icons_0001_Puzzle.png", "Pixie", "4");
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
    return team;
  }

  /** Starts a member's network and waits until it lists a team. */
  public static List<JMSCollaborationGroupListing> startAndList(ActiveMQCollaborationNetwork member)
      throws Exception {
    member.start();
    List<JMSCollaborationGroupListing> listed = member.listAvailableGroups();
    while (listed.isEmpty()) {
      Thread.sleep(50);
      listed = member.listAvailableGroups();
    }
    return listed;
  }
}
