/*
 * Tests what happens when AgentService or the IM engine pushes something without being asked. It
 * covers custom messages, subtitles, error frames, kicks, connection failures and token expiry.
 * Each test connects, triggers one push and idles the looper so the engine's handler runs, then
 * checks what the base class recorded. The last test starts separate engines to see which IM area
 * each region setting chooses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.aliyun.im.AliVCIMEngine;
import com.aliyun.im.interaction.ImAreaCode;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import standin.AgentService;
import unnamed.AgentChatBase.AgentState;
import unnamed.AgentChatBase.EngineState;
import unnamed.AgentChatBase.ErrorCode;
import unnamed.AgentChatBase.MessageState;

/** What the agent and the IM service push, and the region the engine logs in to. */
public class PushedEventsTest extends ChatTestCase {

    @Test
    public void deliversCustomMessagesAndSubtitles() {
        connect("agent-1");
        AgentService.pushCustomMessage("hi there");
        // A subtitle becomes a message update; its source decides the owner, user for "user" and
        // agent for "agent".
        AgentService.pushSubtitle(new JSONObject(Map.of("requestId", "r-1", "source", "user", "text", "spoken")));
        AgentService.pushSubtitle(new JSONObject(Map.of("requestId", "r-1", "source", "agent", "text", "answer")));
        idle(100);
        assertEquals(List.of("hi there"), customMessages);
        assertEquals("spoken", updated.get(0).text);
        assertEquals("user-1", updated.get(0).ownerId);
        assertEquals("agent-1", updated.get(1).ownerId);
    }

    @Test
    public void anErrorFrameFailsTheRunningAnswer() {
        connect("agent-1");
        ChatMessage answer = startAnswer("tell me a long story");
        // The error is addressed to the running answer's message id, so that answer is the one
        // failed.
        AgentService.pushError("agent-1", answer.messageId, "InternalError", "the model is down");
        idle(1000);
        assertEquals(MessageState.Failed, answer.state);
        assertCode(ErrorCode.AgentError, lastError());
        assertEquals("the model is down", lastError().message);
        // The agent returns to Listening after the failed round.
        assertEquals(AgentState.Listening, agentStates.get(agentStates.size() - 1));
    }

    @Test
    public void aKickDisconnects() {
        connect("agent-1");
        // Each kick code maps to its own error code, and a kick leaves the engine Disconnected.
        AgentService.kick(2);
        idle(100);
        assertCode(ErrorCode.KickedOutBySystem, lastError());
        assertEquals(EngineState.Disconnected, manager.currentEngineState());

        // A second kick is still reported although the engine is already Disconnected.
        AgentService.kick(4);
        idle(100);
        assertCode(ErrorCode.KickedByUserReplace, lastError());
    }

    @Test
    public void aConnectFailureIsReported() {
        connect("agent-1");
        AgentService.failConnection(7, "network down");
        idle(100);
        assertEquals(EngineState.ConnectFailed, engineStates.get(engineStates.size() - 1));
    }

    @Test
    public void anExpiredTokenIsRenewedForTheCurrentUser() {
        connect("agent-1");
        // Changed before expiry so the renewed token can be told apart from the first one.
        token = tokenFor("token-2");
        AgentService.expireToken();
        idle(100);
        // The renewal asks again for the user of the current login.
        assertEquals(List.of("user-1", "user-1"), tokenRequests);
        assertEquals("token-2", AliVCIMEngine.instance().getAuth().token);
    }

    @Test
    public void regionChoosesTheImArea() {
        // AUTO follows the agent's region: ap-southeast-1 gives SEA and cn-shanghai DEFAULT. CN
        // and OVERSEA override the agent's region in both directions.
        assertEquals(ImAreaCode.SEA, areaFor(RegionSetting.RegionType.AUTO, "ap-southeast-1"));
        assertEquals(ImAreaCode.DEFAULT, areaFor(RegionSetting.RegionType.AUTO, "cn-shanghai"));
        assertEquals(ImAreaCode.CN, areaFor(RegionSetting.RegionType.CN, "ap-southeast-1"));
        assertEquals(ImAreaCode.SEA, areaFor(RegionSetting.RegionType.OVERSEA, "cn-shanghai"));
    }

    /**
     * Un-initialises the singleton so this login writes a fresh config, and reads the area code
     * right after startChat without waiting for Connected.
     */
    private ImAreaCode areaFor(RegionSetting.RegionType type, String region) {
        AliVCIMEngine.instance().unInit();
        RegionSetting.current = type;
        AgentInfo agent = new AgentInfo("agent-1");
        agent.region = region;
        AgentChatManager engine = new AgentChatManager(manager.context);
        engine.setAuthProvider(this);
        engine.startChat(new UserInfo("user-1", "d"), agent, session);
        return AliVCIMEngine.instance().getConfig().areaCode;
    }
}
