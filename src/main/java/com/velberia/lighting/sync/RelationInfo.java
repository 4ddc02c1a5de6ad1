package com.velberia.lighting.sync;

import java.util.List;

/**
 * Reply of /users/relation/get: the user's relations changed since the given version and the
 * new version.
 */
public class RelationInfo {
    private long relation_version;
    private List<InnerRelation> innerRelation;

    public long getRelation_version() {
        return relation_version;
    }

    public List<InnerRelation> getInnerRelation() {
        return innerRelation;
    }

    public static class InnerRelation {
        /** Server id of the related user. */
        public long id;
        public long group_id;
        public String note_name;
        /** 1 when the relation was deleted on the server. */
        public int invalid;

        public long getId() {
            return id;
        }

        public long getGroup_id() {
            return group_id;
        }

        public String getNote_name() {
            return note_name;
        }
    }
}
