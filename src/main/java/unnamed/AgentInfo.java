/*
 * Names the agent to chat with; this constructor leaves region null, so it has to be set
 * separately.
 */
package unnamed;

public class AgentInfo {
    public String agentId;
    public String region;

    public AgentInfo(String agentId) {
        this.agentId = agentId;
    }
}
