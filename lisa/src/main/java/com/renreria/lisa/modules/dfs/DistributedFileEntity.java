/*
 * Persists one distributed file's record in the DFSFile table: its 64-bit id, extension, deleted
 * and being-written flags, and the host and port of its home node. Identity, for both equals and
 * hashCode, rests on the id alone.
 */
package com.renreria.lisa.modules.dfs;

import com.renreria.lisa.modules.p2pserver.Node;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DFSFile")
public class DistributedFileEntity implements Serializable {
	
	/* The DFS works by using a 64-bit key */
	@Id private Long id;

	/* In the event the data must be purged from the DFS */
	@Basic(optional = false, fetch = FetchType.EAGER) private boolean deleted;
	
	/* File's extension */
	@Basic(optional = false, fetch = FetchType.EAGER) @Column(length = 20, nullable = false) private String extension;

	// protect in progress writing files from deletes
	@Basic(fetch = FetchType.EAGER, optional = false) private boolean beingWritten;

	/*
	 * Host and port of the node where the file is homed
	 */
	@Basic(fetch = FetchType.EAGER, optional = false) @Column(length = 20, nullable = false) private String homeNodeHost;
	/**
	 * The port is kept as text of at most 20 characters, like the host, and getHomeNode passes
	 * both strings to a Node unchanged.
	 */
	@Basic(fetch = FetchType.EAGER, optional = false) @Column(length = 20, nullable = false) private String homeNodePort;

    /**
     * JPA needs a no-argument constructor to build instances when loading rows.
     */
    public DistributedFileEntity() {
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so all unsaved entities share one hash; this matches equals,
        // which also compares only ids.
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

	@Override
    public boolean equals(Object object) {
        if (!(object instanceof DistributedFileEntity)) {
            return false;
        }
        DistributedFileEntity other = (DistributedFileEntity)object;
        // The reference check first covers two null ids, which count as equal; otherwise
        // Long.equals compares values, so two separate Long objects both holding 7 are equal.
        if (this.id != other.id && (this.id == null || !this.id.equals(other.id))) return false;
        return true;
    }

	@Override
    public String toString() {
        return "com.renreria.lisa.modules.dfs.DistributedFileEntity[id=" + id + "]";
    }

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public boolean isBeingWritten() {
		return beingWritten;
	}

	/**
	 * DFSWriterImpl.close sets this to false and merges the entity in a transaction once writing
	 * ends.
	 */
	public void setBeingWritten(boolean beingWritten) {
		this.beingWritten = beingWritten;
	}

	public String getHomeNodeHost() {
		return homeNodeHost;
	}

	public void setHomeNodeHost(String homeNodeHost) {
		this.homeNodeHost = homeNodeHost;
	}

	public String getHomeNodePort() {
		return homeNodePort;
	}

	public void setHomeNodePort(String homeNodePort) {
		this.homeNodePort = homeNodePort;
	}
	
	/**
	 * @return Node object generated from the home node host and port
	 */
	public Node getHomeNode() {
		// A fresh Node is built on each call, so changing the returned Node does not change this
		// entity.
		Node node = new Node();
		node.setHostName(getHomeNodeHost());
		node.setPort(getHomeNodePort());
		return node;
	}
}
