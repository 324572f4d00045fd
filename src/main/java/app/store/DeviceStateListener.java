/*
 * Defines the callbacks that receive per-feature device states keyed by an int id, either one at a
 * time or as a whole map, together with the immutable FeatureState value that pairs an enabled
 * flag with a feature status.
 */
package app.store;

import java.util.Map;
import java.util.Objects;

public interface DeviceStateListener {
    void clearAll();

    void putAllFeatureStates(Map<Integer, FeatureState> stateMap);

    void putFeatureState(int i, FeatureState featureState);

    void updateAllFeatureStates(Map<Integer, FeatureState> stateMap);

    void updateFeatureState(int i, FeatureState featureState);

    public enum EnabledState {
        Enabled,
        Disabled;

        EnabledState() {
        }
    }

    public enum FeatureStatus {
        Activated,
        Deactivated,
        Unsupported,
        Unknown;

        FeatureStatus() {
        }
    }

    /**
     * Immutable value whose equals and hashCode both use the two fields through the null-tolerant
     * Objects helpers, so two instances with the same pair compare equal and hash alike.
     */
    public static final class FeatureState {

        public final EnabledState enabled;

        public final FeatureStatus status;

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof FeatureState)) {
                return false;
            }
            FeatureState featureState = (FeatureState) obj;
            return Objects.equals(this.enabled, featureState.enabled) &&
                   Objects.equals(this.status, featureState.status);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.enabled, this.status);
        }

        public FeatureState(EnabledState enabledState, FeatureStatus status) {
            this.enabled = enabledState;
            this.status = status;
        }

        /**
         * A disabled feature carries Unknown as its status rather than a real one.
         */
        public static FeatureState createDisabled() {
            return new FeatureState(
                    EnabledState.Disabled,
                    FeatureStatus.Unknown
            );
        }

        /**
         * Enabled features keep whatever status the caller supplies.
         */
        public static FeatureState createEnabled(FeatureStatus featureStatus) {
            return new FeatureState(
                    EnabledState.Enabled,
                    featureStatus
            );
        }
    }
}
