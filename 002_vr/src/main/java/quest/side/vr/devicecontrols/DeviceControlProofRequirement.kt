/*
 * Describes which recovery proof is required: any runtime candidate, or one exact proof.
 */
package quest.side.vr.devicecontrols

sealed class DeviceControlProofRequirement {
    object RuntimeCandidates : DeviceControlProofRequirement()

    data class Exact(
        val proof: DeviceControlRecoveryProof,
    ) : DeviceControlProofRequirement()
}
