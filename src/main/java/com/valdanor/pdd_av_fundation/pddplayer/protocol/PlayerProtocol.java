/*
 * Wraps a PlayerProtocolBuilder with a config id, a play policy and a player type, and offers
 * factories for default setups. Equality and hashing use only the play policy. Protocols with
 * different builders or config ids therefore compare equal.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * 播放器配置协议
 */
public class PlayerProtocol {
    private PlayerProtocolBuilder mPlayerProtocolBuilder;

    private int mConfigId;

    private int mPlayPolicy;

    private int mPlayerType;

    public static final int PLAYER_CORE_POLICY_AUTO = 0;
    public static final int PLAYER_CORE_POLICY_HAND = 1;


    public PlayerProtocolBuilder getPlayerProtocolBuilder() {
        return mPlayerProtocolBuilder;
    }

    public void setPlayerProtocolBuilder(PlayerProtocolBuilder playerProtocolBuilder) {
        mPlayerProtocolBuilder = playerProtocolBuilder;
    }

    public int getConfigId() {
        return mConfigId;
    }

    public void setConfigId(int configId) {
        mConfigId = configId;
    }

    public int getPlayerType() {
        return mPlayerType;
    }

    /**
     * Uses the builder's field defaults, with no extra options.
     */
    public static PlayerProtocol createDefaultProtocol(){
        PlayerProtocol protocol = new PlayerProtocol();
        protocol.setPlayPolicy(PLAYER_CORE_POLICY_HAND);
        protocol.setPlayerProtocolBuilder(new PlayerProtocolBuilder());
        return protocol;
    }

    /**
     * bizType 0 or 2 selects PlayerProtocolBuilder.getLiveConfig, whose timeout is 5000000 instead
     * of 10000000. Any other value falls back to the no-argument factory. Both paths use
     * PLAYER_CORE_POLICY_HAND.
     */
    public static PlayerProtocol createDefaultProtocol(int bizType) {
        if (bizType == 0 || bizType == 2) {
            PlayerProtocol protocol = new PlayerProtocol();
            protocol.setPlayPolicy(PLAYER_CORE_POLICY_HAND);
            protocol.setPlayerProtocolBuilder(PlayerProtocolBuilder.getLiveConfig());
            return protocol;
        } else {
            return createDefaultProtocol();
        }
    }

    public int getPlayPolicy() {
        return mPlayPolicy;
    }

    public void setPlayPolicy(int mPlayPolicy) {
        this.mPlayPolicy = mPlayPolicy;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also accepts subclasses, and null yields false.
        if (!(obj instanceof PlayerProtocol)) {
            return false;
        }
        PlayerProtocol playerProtocol = (PlayerProtocol) obj;
        return this.mPlayPolicy == playerProtocol.getPlayPolicy();
    }

    @Override
    public int hashCode() {
        // Matches equals: equal policies give equal hash codes.
        return mPlayPolicy;
    }
}
