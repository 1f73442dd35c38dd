// Stand-in for the host that loads this module. Java, so that its result reaches Kotlin as a platform type.
package jetbrains.charisma.service;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IContext;
import org.springframework.stereotype.Service;

@Service
public class SingleIssueAnalyzer {
    /** The issue when the query is one issue id, else null. */
    public Entity getSingleRequestedIssue(IContext context, String query) {
        return IssueImpl.fromId(query.trim());
    }
}
