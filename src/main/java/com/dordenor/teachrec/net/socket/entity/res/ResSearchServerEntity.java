/*
 * Holds one search reply, a host's address and name. Equality and hash use only the address, so a
 * hash set keeps one entry per host however many replies arrive.
 */
package com.dordenor.teachrec.net.socket.entity.res;

/**
 * 搜索主机响应实体类
 */

public class ResSearchServerEntity {

    private String ipAddr;
    private String serverName;

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * One host answers many probes: replies with the same address count as the same host.
     */
    @Override
    public boolean equals(Object o) {
        // An entry with a null address equals nothing, not even itself.
        return o instanceof ResSearchServerEntity && ipAddr != null
                && ipAddr.equals(((ResSearchServerEntity) o).ipAddr);
    }

    @Override
    public int hashCode() {
        return ipAddr == null ? 0 : ipAddr.hashCode();
    }
}
