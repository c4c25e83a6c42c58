package com.selvinex.ptt.core

import com.selvinex.ptt.core.api.FloorEvents
import com.selvinex.ptt.core.api.FloorMessage
import com.selvinex.ptt.core.api.FloorPriority
import com.selvinex.ptt.core.api.FloorState
import com.selvinex.ptt.core.api.Identity
import com.selvinex.ptt.core.floor.FloorControllerImpl
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Controllers on one virtual clock, each FloorMessage delivered to the others as the engine does. */
class FloorControllerTest {
    private class Node(val id: Int) : FloorEvents {
        val log = mutableListOf<String>()
        lateinit var floor: FloorControllerImpl
        val state get() = floor.state.value
        override fun onGranted() { log += "granted" }
        override fun onDenied(reason: String?) { log += "denied:$reason" }
        override fun onTalkerChanged(userId: Int?, displayName: String?) { log += "talker:$userId" }
        override fun onTalkWarning() { log += "warning" }
        override fun onRevoked(reason: String?) { log += "revoked:$reason" }
    }

    private val nodes = mutableListOf<Node>()

    private fun TestScope.node(id: Int, priority: Int = FloorPriority.NORMAL) = Node(id).also { n ->
        val send = { msg: FloorMessage ->
            for (o in nodes) if (o !== n) backgroundScope.launch { o.floor.onFloorMessage(id, "u$id", msg) }
        }
        n.floor = FloorControllerImpl(backgroundScope, Identity(id, "u$id", 1, "ops", priority), send, n) { testScheduler.currentTime }
        nodes += n
    }

    private fun TestScope.talk(n: Node) {
        n.floor.requestFloor()
        advanceTimeBy(250)
        runCurrent()
        assertEquals(FloorState.TALKING, n.state)
    }

    @Test fun simultaneousRequestsYieldOneTalkerAfterTheWindow() = runTest {
        val a = node(1)
        val b = node(2)
        b.floor.requestFloor()
        a.floor.requestFloor()
        advanceTimeBy(249)
        assertEquals(FloorState.PENDING, a.state)
        advanceTimeBy(2)
        assertEquals(FloorState.TALKING, a.state)
        assertEquals(FloorState.IDLE, b.state)
        assertEquals(listOf("granted"), a.log)
        assertEquals(listOf("denied:lost contention", "talker:1"), b.log)
    }

    @Test fun requestWhileAnotherTalksIsDenied() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a)
        b.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(listOf("talker:1", "denied:busy"), b.log)
        assertEquals(FloorState.TALKING, a.state)
    }

    @Test fun onlyStrictlyHigherPriorityPreempts() = runTest {
        val a = node(1)
        val peer = node(2)
        val boss = node(3, FloorPriority.SUPERVISOR)
        talk(a)
        peer.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(FloorState.TALKING, a.state)
        boss.floor.requestFloor()
        advanceTimeBy(300)
        assertEquals(FloorState.TALKING, boss.state)
        assertEquals(listOf("granted", "revoked:preempted", "talker:3"), a.log)
    }

    @Test fun talkWarnsAt55sAndIsCutAt60s() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a)
        advanceTimeBy(54_999)
        assertEquals(listOf("granted"), a.log)
        advanceTimeBy(1)
        runCurrent()
        assertEquals(listOf("granted", "warning"), a.log)
        advanceTimeBy(5_000)
        runCurrent()
        assertEquals("revoked:talk limit", a.log.last())
        assertEquals(FloorState.IDLE, a.state)
        assertEquals(listOf("talker:1", "talker:null"), b.log)
    }

    @Test fun vanishedTalkerIsSweptAfterItsBeaconsStop() = runTest {
        val a = node(1)
        val b = node(2)
        talk(a) // TAKEN at 250, beacons at 750, 1250, ...
        advanceTimeBy(800)
        a.floor.shutdown() // gone after the 750 ms beacon
        advanceTimeBy(850) // 1150 ms after that beacon
        assertEquals(listOf("talker:1"), b.log)
        advanceTimeBy(400)
        assertEquals(listOf("talker:1", "talker:null"), b.log)
    }
}
