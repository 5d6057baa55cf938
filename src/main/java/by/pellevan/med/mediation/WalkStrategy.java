package by.pellevan.med.mediation;

import androidx.annotation.Nullable;

/**
 * How a waterfall is walked: where a pass stops (SuspendType) and where the next pass starts
 * (ResumeType; FromSpecificItem starts at getFromItemId()).
 */
public final class WalkStrategy {
    public enum SuspendType {
        Bottom,
        FullCircle
    }

    public enum ResumeType {
        FromLatestItem,
        FromTopItem,
        FromSpecificItem
    }

    private final SuspendType _suspendType;
    private final ResumeType _resumeType;
    /**
     * Matters only with FromSpecificItem; it may be null with the other resume types.
     */
    @Nullable
    private final String _fromItemId;

    /**
     * Nothing is checked here; the parser supplies the defaults.
     */
    public WalkStrategy(SuspendType suspendType, ResumeType resumeType, @Nullable String fromItemId) {
        _suspendType = suspendType;
        _resumeType = resumeType;
        _fromItemId = fromItemId;
    }

    public SuspendType getSuspendType() {
        return _suspendType;
    }

    public ResumeType getResumeType() {
        return _resumeType;
    }

    @Nullable
    public String getFromItemId() {
        return _fromItemId;
    }
}
